package com.github.melrevia.shiro.csrf;

import com.github.melrevia.shiro.exception.InvalidCsrfTokenException;

import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Cross-site request forgery filter: every request gets the token from the cookie, or a new one
 * when the cookie is missing or fails its check; requests that may change state must send it back
 * in the header or the request parameter, or are refused with status 403.
 */
public class CsrfFilter extends AccessControlFilter {

    private static final Set<String> ALLOWED_METHODS = Set.of("GET", "HEAD", "TRACE", "OPTIONS");

    private final CookieCsrfTokenRepository tokenRepository = new CookieCsrfTokenRepository();

    @Override
    protected boolean isAccessAllowed(ServletRequest servletRequest, ServletResponse servletResponse, Object mappedValue) {
        HttpServletRequest request = WebUtils.toHttp(servletRequest);
        HttpServletResponse response = WebUtils.toHttp(servletResponse);
        CsrfToken csrfToken;
        // A cookie that fails its check counts as no cookie: a new token replaces it instead of
        // the request failing.
        try {
            csrfToken = tokenRepository.loadToken(request);
        } catch (InvalidCsrfTokenException e) {
            csrfToken = null;
        }
        if (Objects.isNull(csrfToken)) {
            csrfToken = tokenRepository.generateToken(request);
            tokenRepository.saveToken(csrfToken, request, response);
        }
        // The token is put on the request under both the class name and its parameter name,
        // "_csrf" in the tests.
        request.setAttribute(CsrfToken.class.getName(), csrfToken);
        request.setAttribute(csrfToken.getParameterName(), csrfToken);
        // Only these methods pass without the token being sent back.
        if (ALLOWED_METHODS.contains(request.getMethod())) {
            return true;
        }
        String actualToken = request.getHeader(csrfToken.getHeaderName());
        // The parameter is read only when the header is absent; an empty header is never replaced
        // by it.
        if (Objects.isNull(actualToken)) {
            actualToken = request.getParameter(csrfToken.getParameterName());
        }
        // A mismatch returns false, which sends the request to onAccessDenied. Null never matches,
        // so a request that sends no token is refused.
        return StringUtils.equals(csrfToken.getToken(), actualToken);
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) {
        // Only the status is set, with no body. Returning false stops the filter chain.
        WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }
}
