/*
 * Stand-in for the maker's common library, which can't be had: only the members that the parts call.
 */
package com.github.melrevia.common.entity;

import com.github.melrevia.common.constant.HttpCodeEnum;

/**
 * The JSON answer: a code, its message, an optional error text and data.
 */
public class CommonResponse<T> {

    private final int code;

    private final String message;

    private String error;

    private T data;

    private CommonResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private static <T> CommonResponse<T> of(HttpCodeEnum httpCode) {
        return new CommonResponse<>(httpCode.getCode(), httpCode.getMessage());
    }

    public static <T> CommonResponse<T> unauthenticated() {
        return of(HttpCodeEnum.UNAUTHENTICATED);
    }

    public static <T> CommonResponse<T> unauthorized() {
        return of(HttpCodeEnum.UNAUTHORIZED);
    }

    public static <T> CommonResponse<T> accessDenied() {
        return of(HttpCodeEnum.ACCESS_DENIED);
    }

    public static <T> CommonResponse<T> lockedUser() {
        return of(HttpCodeEnum.LOCKED_USER);
    }

    public static <T> CommonResponse<T> invalidUsernameOrPassword() {
        return of(HttpCodeEnum.INVALID_USERNAME_OR_PASSWORD);
    }

    public static <T> CommonResponse<T> serverError(int code, String message) {
        return new CommonResponse<>(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }
}
