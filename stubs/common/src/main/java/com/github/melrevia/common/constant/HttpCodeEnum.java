/*
 * Stand-in for the maker's common library, which can't be had: only the members that the parts call.
 */
package com.github.melrevia.common.constant;

/**
 * Codes and messages of the JSON answers.
 */
public enum HttpCodeEnum {

    UNAUTHENTICATED(401, "未登录"),
    INVALID_USERNAME_OR_PASSWORD(401, "用户名或密码错误"),
    UNAUTHORIZED(403, "无权限"),
    ACCESS_DENIED(403, "拒绝访问"),
    LOCKED_USER(423, "账户已锁定"),
    INTERNAL_SERVER_ERROR(500, "服务器内部错误");

    private final int code;

    private final String message;

    HttpCodeEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
