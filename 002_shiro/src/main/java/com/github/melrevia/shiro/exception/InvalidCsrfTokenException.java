package com.github.melrevia.shiro.exception;

import org.apache.shiro.authz.AuthorizationException;

/**
 * Thrown when a request's CSRF token is missing, forged or does not match.
 */
public class InvalidCsrfTokenException extends AuthorizationException {

    /**
     * The filter catches this from loadToken and issues a new token instead.
     */
    public InvalidCsrfTokenException(String message) {
        super(message);
    }
}
