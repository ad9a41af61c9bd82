package com.github.melrevia.shiro.csrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates, persists and reloads CSRF tokens across requests. loadToken returns null when the
 * request carries none, so callers must handle absence separately from a bad token.
 */
public interface CsrfTokenRepository {

	/**
	 * @param request
     *            the {@link HttpServletRequest} to use
     * @return the {@link CsrfToken}
     */
    CsrfToken generateToken(HttpServletRequest request);

    /**
     * @param token
     *            the {@link CsrfToken} to persist
     * @param request
     *            the {@link HttpServletRequest} to use
     * @param response
     *            the {@link HttpServletResponse} to use
     */
    void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response);

    /**
     * @param request
     *            the {@link HttpServletRequest} to use
     * @return the {@link CsrfToken} or null if none exists
     */
    CsrfToken loadToken(HttpServletRequest request);

}
