package com.github.melrevia.shiro.csrf.repository;

import com.github.melrevia.shiro.csrf.token.CsrfToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates, persists and loads {@link CsrfToken} instances for HTTP requests
 */
public interface CsrfTokenRepository {

    /**
     * Generate a CSRF token.
     *
     * @param request Http servlet request
     * @return new {@link CsrfToken}
     */
    CsrfToken generateToken(HttpServletRequest request);

    /**
     * Persist the CSRF token based on the incoming {@link HttpServletRequest} and {@link HttpServletResponse}
     *
     * @param token          the CSRF token to persist
     * @param request        Http servlet request
     * @param response       Http servlet response
     */
    void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response);

    /**
     * Load the {@link CsrfToken} via the {@link HttpServletRequest}
     *
     * @param request Http servlet request
     * @return the {@link CsrfToken}
     */
    CsrfToken loadToken(HttpServletRequest request);
}
