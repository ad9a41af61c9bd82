/*
 * Turns Shiro authorization and authentication exceptions raised from controller methods into
 * CommonResponse bodies. Each handler first picks the response by checking the exception's
 * concrete subtype. It then logs the message, exception class, handler method and request URI at
 * error level, and returns the body as the response.
 */
package com.github.melrevia.shiro.advice;

import com.github.melrevia.common.entity.CommonResponse;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;

/**
 * shiro权限访问异常处理
 */
@ControllerAdvice
public class ShiroExceptionHandlerControllerAdvice {

    private static final Logger logger = LoggerFactory.getLogger(ShiroExceptionHandlerControllerAdvice.class);

    /**
     * 权限相关异常
     *
     * @param ex 异常
     * @param request 请求
     * @param handlerMethod 执行方法
     */
    @ExceptionHandler({AuthorizationException.class})
    @ResponseBody
    public CommonResponse<Object> authorizationExceptionHandler(AuthorizationException ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        CommonResponse<Object> resultData = matchAuthorizationExceptionResponse(ex);
        // The short handler signature and URI in the log tie each failure to the controller method
        // and request that caused it.
        logger.error("授权异常：{}，异常类型：{}，请求方法：{}，请求路径：{}"
                , ex.getMessage(), ex.getClass(), handlerMethod.getShortLogMessage(), request.getRequestURI());
        return resultData;
    }

    /**
     * 认证异常
     *
     * @param ex 异常
     * @param request 请求
     * @param handlerMethod 执行方法
     */
    @ExceptionHandler({AuthenticationException.class})
    @ResponseBody
    public CommonResponse<Object> authenticationExceptionHandler(AuthenticationException ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        CommonResponse<Object> resultData = matchAuthenticationExceptionResponse(ex);
        logger.error("认证异常：{}，异常类型：{}，请求方法：{}，请求路径：{}"
                , ex.getMessage(), ex.getClass(), handlerMethod.getShortLogMessage(), request.getRequestURI());
        return resultData;
    }

    private CommonResponse<Object> matchAuthorizationExceptionResponse(AuthorizationException ex) {
        // UnauthorizedException (subject known but lacking a role or permission) is tested before
        // UnauthenticatedException (no login); any other AuthorizationException falls through to
        // accessDenied.
        if (ex instanceof UnauthorizedException) {
            return CommonResponse.unauthorized();
        } else if (ex instanceof UnauthenticatedException) {
            return CommonResponse.unauthenticated();
        } else {
            return CommonResponse.accessDenied();
        }
    }

    private CommonResponse<Object> matchAuthenticationExceptionResponse(AuthenticationException ex) {
        // LockedAccountException is checked first. An unknown account gets a serverError response
        // carrying code 404 and the message "account information not found". Every other
        // authentication failure, such as wrong credentials, is reported as an invalid username or
        // password.
        if (ex instanceof LockedAccountException) {
            return CommonResponse.lockedUser();
        } else if (ex instanceof UnknownAccountException) {
            return CommonResponse.serverError(HttpStatus.NOT_FOUND.value(), "未找到账户信息");
        } else {
            return CommonResponse.invalidUsernameOrPassword();
        }
    }

}
