/*
 * Serializable CSRF token value, paired with the header and parameter names it is carried under.
 */
package com.github.melrevia.shiro.csrf;

import java.io.Serializable;

public interface CsrfToken extends Serializable {
    String getHeaderName();

    String getParameterName();
    /**
     * @return the token value
     */
    String getToken();
}
