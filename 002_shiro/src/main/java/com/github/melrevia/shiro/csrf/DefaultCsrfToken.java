/*
 * Immutable holder of a CSRF token: the constructor sets the three strings once, and the getters
 * return them unchanged. No value is validated, so nulls pass straight through.
 */
package com.github.melrevia.shiro.csrf;

/**
 * The CSRF token value with the header and parameter names that carry it.
 */
public final class DefaultCsrfToken implements CsrfToken {

    /**
     * Fixed stream version id used when Java serialization handles this class.
     */
    private static final long serialVersionUID = 1L;

    private final String headerName;

    private final String parameterName;

    private final String token;

    public DefaultCsrfToken(String headerName, String parameterName, String token) {
        this.headerName = headerName;
        this.parameterName = parameterName;
        this.token = token;
    }

    @Override
    public String getHeaderName() {
        return headerName;
    }

    @Override
    public String getParameterName() {
        return parameterName;
    }

    @Override
    public String getToken() {
        return token;
    }
}
