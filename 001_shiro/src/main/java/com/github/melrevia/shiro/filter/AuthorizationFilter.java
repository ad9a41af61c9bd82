package com.github.melrevia.shiro.filter;

import com.github.melrevia.common.constant.HttpCodeEnum;
import com.github.melrevia.common.entity.CommonResponse;
import com.github.melrevia.common.util.JsonUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AuthorizationFilter} Asserts request authorization was successful with authorization exception handling.
 *
 * <ul>
 *     <li>Customizable error response attribute value, default {@link #DEFAULT_ERROR_KEY_ATTRIBUTE_NAME}
 *     {@link #setFailureKeyAttribute(String)}.
 *     <li>Provides a unified processing of request authorization exceptions.
 *     {@link #handleExceptionIfNecessary(ServletRequest, ServletResponse, ShiroException)}.
 *     <li>Customize the writing of the response {@link #writeResponse(HttpServletResponse, Object)}
 * </ul>
 */
public abstract class AuthorizationFilter extends AccessControlFilter {
    private static final Logger logger = LoggerFactory.getLogger(AuthorizationFilter.class);

    /** The error message attribute key by put into to request */
    private static final String DEFAULT_ERROR_KEY_ATTRIBUTE_NAME = "shiroFailure";

    private String failureKeyAttribute = DEFAULT_ERROR_KEY_ATTRIBUTE_NAME;

    @Override
    public boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
        // Only AuthorizationException is handled here; any other exception from the access check
        // propagates unchanged.
        try {
            return super.onPreHandle(request, response, mappedValue);
        } catch (AuthorizationException e) {
            // The attribute is set before handling, so it is present even when the handler
            // rethrows.
            setFailureAttribute(request, e);
            // For JSON requests the body is written here and false stops the chain. For other
            // requests the exception propagates and onAccessDenied is not reached.
            handleExceptionIfNecessary(request, response, e);
            return onAccessDenied(request, response);
        }
    }

    /**
     * Saves the current request and denies access.
     */
    @Override
    protected boolean onAccessDenied(ServletRequest servletRequest, ServletResponse servletResponse) throws Exception {
        // Stores the request in the session so it can be replayed after login. Returning false
        // stops the filter chain.
        WebUtils.saveRequest(servletRequest);
        return Boolean.FALSE;
    }

    public String getFailureKeyAttribute() {
        return failureKeyAttribute;
    }

    public void setFailureKeyAttribute(String failureKeyAttribute) {
        this.failureKeyAttribute = failureKeyAttribute;
    }

    /**
     * Setting error information on {@link HttpServletRequest}.
     */
    protected void setFailureAttribute(ServletRequest request, AuthorizationException e) {
        String className = e.getClass().getName();
        // Holds the exception class name, not its message.
        request.setAttribute(getFailureKeyAttribute(), className);
    }

    /**
     * Unified exception handling is provided, using only 'application/json'
     * type response, if it is not type, directly throwing the exception.
     */
    protected void handleExceptionIfNecessary(ServletRequest servletRequest,
                                              ServletResponse servletResponse, ShiroException e) {
        HttpServletRequest request = WebUtils.toHttp(servletRequest);
        HttpServletResponse response = WebUtils.toHttp(servletResponse);
        // This reads the request's Content-Type, not Accept. With no header the value is null, and
        // contains returns false, so the exception is rethrown.
        String contentType = request.getHeader("Content-Type");
        if (StringUtils.contains(contentType, "application/json")) {
            CommonResponse<Object> commonResponse = CommonResponse.accessDenied();
            commonResponse.setError(e.getMessage());
            // response access denied
            writeResponse(response, commonResponse);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Http request ContentType not match 'application/json' then thrown exception");
            }
            throw e;
        }
    }

    /**
     * Write response entity of {@link HttpServletResponse}.
     */
    protected void writeResponse(HttpServletResponse response, Object body) {
        // The encoding must be set before getWriter, or the servlet container ignores it.
        response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
        // This response content type json
        response.setContentType("application/json");
        // Closing the writer commits the response, so nothing can be added to the body afterwards.
        try (PrintWriter printWriter = response.getWriter()) {
            printWriter.print(JsonUtils.toJson(body));
            printWriter.flush();
        } catch (IOException ex) {
            logger.error("PrintWriter response body '{}' thrown exception", JsonUtils.toJson(body), ex);
            // A write failure only changes the status; the exception is not rethrown.
            response.setStatus(HttpCodeEnum.INTERNAL_SERVER_ERROR.getCode());
        }
    }
}
