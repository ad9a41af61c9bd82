package com.github.melrevia.shiro.csrf.token;

import java.io.Serializable;

/**
 * <p>Cross-site request forgery token, Primarily used to defend against cross-site request forgery attacks.</p>
 *
 * <p>The generated CSRF token is checked when the client initiates a request.
 */
public interface CsrfToken extends Serializable {

    /**
     * {@link HttpServletRequest} headers Key for CSRF token.
     *
     * @return header name
     */
    String getHeaderName();

    /**
     * {@link HttpServletRequest} Parameter key used to CSRF tokens
     *
     * @return parameter name
     */
    String getParameterName();

    /**
     * The CSRF token value.
     *
     * @return token value
     */
    String getToken();
}
