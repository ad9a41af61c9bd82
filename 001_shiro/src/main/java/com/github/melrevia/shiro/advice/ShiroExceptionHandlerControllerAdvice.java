/*
 * Converts Shiro authorization and authentication exceptions thrown by controller handlers into
 * CommonResponse bodies, and logs each one at error level with the handler and request URI. Each
 * @ExceptionHandler delegates to a private matcher method that picks the response from the
 * exception's concrete subclass. Integer.MIN_VALUE gives this advice the highest precedence, so it
 * is consulted before other controller advices.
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
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;

/**
 * Shiro认证与授权异常统一处理
 *
 */
@ControllerAdvice
@Order(Integer.MIN_VALUE)
public class ShiroExceptionHandlerControllerAdvice {

    private static final Logger logger = LoggerFactory.getLogger(ShiroExceptionHandlerControllerAdvice.class);

    /**
     * Catches AuthorizationException and all of its subclasses. The response is chosen before
     * logging, and the logging does not change it.
     */
    @ExceptionHandler({AuthorizationException.class})
    @ResponseBody
    public CommonResponse<Object> authorizationExceptionHandler(AuthorizationException ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        CommonResponse<Object> resultData = matchAuthorizationExceptionResponse(ex);
        logger.error("Authorization exception '{}' class type '{}' request method '{}' and URI '{}'",
                ex.getMessage(), ex.getClass(), handlerMethod.getShortLogMessage(), request.getRequestURI());
        return resultData;
    }

    /**
     * Catches AuthenticationException and all of its subclasses, such as locked, unknown or
     * wrong-credential accounts.
     */
    @ExceptionHandler({AuthenticationException.class})
    @ResponseBody
    public CommonResponse<Object> authenticationExceptionHandler(AuthenticationException ex, HttpServletRequest request, HandlerMethod handlerMethod) {
        CommonResponse<Object> resultData = matchAuthenticationExceptionResponse(ex);
        logger.error("Authentication exception '{}' class type '{}' request method '{}' and URI '{}'",
                ex.getMessage(), ex.getClass(), handlerMethod.getShortLogMessage(), request.getRequestURI());
        return resultData;
    }

    /**
     * UnauthorizedException and UnauthenticatedException are sibling subclasses, so their check
     * order is irrelevant. The accessDenied fallback must stay last.
     */
    private CommonResponse<Object> matchAuthorizationExceptionResponse(AuthorizationException ex) {
        if (ex instanceof UnauthorizedException) {
            return CommonResponse.unauthorized();
        }
        if (ex instanceof UnauthenticatedException) {
            return CommonResponse.unauthenticated();
        }
        return CommonResponse.accessDenied();
    }

    /**
     * Maps a locked account to lockedUser, and an unknown account to a 404-coded error that reads
     * "account information not found".
     */
    private CommonResponse<Object> matchAuthenticationExceptionResponse(AuthenticationException ex) {
        if (ex instanceof LockedAccountException) {
            return CommonResponse.lockedUser();
        }
        if (ex instanceof UnknownAccountException) {
            return CommonResponse.serverError(HttpStatus.NOT_FOUND.value(), "未找到账户信息");
        }
        // All other authentication failures, such as wrong credentials, get the same invalid
        // username-or-password response, whatever the actual cause.
        return CommonResponse.invalidUsernameOrPassword();
    }
}
