package com.github.melrevia.shiro.csrf.repository;

import com.github.melrevia.common.algorithm.encryption.Des;
import com.github.melrevia.shiro.csrf.exception.InvalidCsrfTokenException;
import com.github.melrevia.shiro.csrf.token.CsrfToken;
import com.github.melrevia.shiro.csrf.token.DefaultCsrfToken;

import java.security.SecureRandom;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.web.servlet.Cookie;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.util.WebUtils;

/**
 * {@link Cookie} based {@link CsrfTokenRepository} implementation.
 *
 * <ul>
 *     <li>Repository Customizable request parameter name {@link #setParameterName(String)}.
 *     <li>Repository Customizable request header name {@link #setHeaderName(String)}.
 *     <li>Repository Customizable response {@link Cookie} name {@link #setCookieName(String)}.
 *     <li>Repository Customizable response {@link Cookie} expire time, default one hour
 *     {@link #setExpireSeconds(int)}.
 *     <li>Repository Customizable response {@link Cookie} path {@link #setCookiePath(String)}.
 *     <li>Repository Customizable custom secret key {@link #setSecretKey(String)}.
 * </ul>
 *
 * @see Cookie
 */
public class CookieCsrfTokenRepository implements CsrfTokenRepository {

    private static final Logger logger = LoggerFactory.getLogger(CookieCsrfTokenRepository.class);

    /** Source of randomness for new tokens */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /** Default secret key, generated randomly when the class is loaded */
    private static final String DEFAULT_SECRET_KEY = newRandomSecretKey();

    /** Default {@link HttpServletRequest} request parameter name */
    private static final String DEFAULT_CSRF_PARAMETER_NAME = "_csrf";

    /** Default {@link HttpServletRequest} request header name */
    private static final String DEFAULT_CSRF_HEADER_NAME = "X-CSRF-TOKEN";

    /** Default {@link Cookie} name */
    private static final String DEFAULT_CSRF_COOKIE_NAME = "C-XSRF-TOKEN";

    /** 1 hour */
    private static final int ONE_HOUR = 3600;

    /** The name of {@link CsrfToken} request parameter name */
    private String parameterName = DEFAULT_CSRF_PARAMETER_NAME;

    /** The name of {@link CsrfToken} request header name */
    private String headerName = DEFAULT_CSRF_HEADER_NAME;

    /** The name of {@link CsrfToken} response {@link Cookie} name */
    private String cookieName = DEFAULT_CSRF_COOKIE_NAME;

    /** Set the value of the Cookie's HttpOnly attribute to true */
    private boolean cookieHttpOnly = Boolean.TRUE;

    /** The name of {@link CsrfToken} response {@link Cookie} path */
    private String cookiePath;

    /** A custom secret key */
    private String secretKey = DEFAULT_SECRET_KEY;

    /** Default one hour */
    private int expireSeconds = ONE_HOUR;

    /**
     * Generate a CSRF token.
     *
     * @param request Http servlet request
     * @return new {@link CsrfToken}
     */
    @Override
    public CsrfToken generateToken(HttpServletRequest request) {
        // The header and parameter names are taken at generation time. Changing them later does
        // not affect tokens already built, and the request is not used.
        return new DefaultCsrfToken(headerName, parameterName, createNewToken());
    }

    /**
     * Persist the CSRF token in a cookie that expires after {@link #getExpireSeconds()} seconds.
     *
     * @param token          the CSRF token, or null to clear the cookie value
     * @param request        Http servlet request
     * @param response       Http servlet response
     */
    @Override
    public void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response) {
        // A new cookie is built on every save. With a null token the value is empty, which
        // loadToken then treats as no token.
        Cookie cookie = new SimpleCookie(cookieName);
        cookie.setHttpOnly(cookieHttpOnly);
        // The Secure flag is set only when the request itself arrived over a secure channel.
        cookie.setSecure(request.isSecure());
        // Max age applies to a cleared cookie as well, so the empty value still lives for
        // expireSeconds.
        cookie.setMaxAge(expireSeconds);
        String tokenValue = Objects.isNull(token) ? StringUtils.EMPTY : token.getToken();
        cookie.setValue(tokenValue);
        // An explicit cookiePath wins. Otherwise the context path is used, or "/" for the root
        // context.
        if (StringUtils.isNotBlank(cookiePath)) {
            cookie.setPath(cookiePath);
        } else {
            cookie.setPath(getRequestContext(request));
        }
        cookie.saveTo(request, response);
    }

    /**
     * Load the CSRF token from the cookie.
     *
     * @param request Http servlet request
     * @return the {@link CsrfToken}, or null if the cookie is missing or blank
     * @throws InvalidCsrfTokenException invalid CSRF token
     */
    @Override
    public CsrfToken loadToken(HttpServletRequest request) {
        javax.servlet.http.Cookie cookie = WebUtils.getCookie(request, cookieName);
        // A missing cookie and a blank value both give null. Only a present, non-blank value that
        // fails the check throws.
        if (Objects.isNull(cookie)) {
            return null;
        }

        String tokenValue = cookie.getValue();
        if (StringUtils.isBlank(tokenValue)) {
            return null;
        }

        if (checkTokenIsAvailable(tokenValue)) {
            return new DefaultCsrfToken(headerName, parameterName, tokenValue);
        }

        throw new InvalidCsrfTokenException("无效的 CSRF token：" + tokenValue);
    }

    public void setParameterName(String parameterName) {
        Assert.notNull(parameterName, "参数 'parameterName' 不能为 null");
        this.parameterName = parameterName;
    }

    public void setHeaderName(String headerName) {
        Assert.notNull(headerName, "参数 'headerName' 不能为 null");
        this.headerName = headerName;
    }

    public String getCookieName() {
        return cookieName;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public String getCookiePath() {
        return cookiePath;
    }

    public void setCookiePath(String cookiePath) {
        this.cookiePath = cookiePath;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }

    public void setExpireSeconds(int expireSeconds) {
        this.expireSeconds = expireSeconds;
    }

    public void setCookieHttpOnly(boolean cookieHttpOnly) {
        this.cookieHttpOnly = cookieHttpOnly;
    }

    /**
     * Factory method to conveniently create an instance that has {@link #setCookieHttpOnly} set to false.
     *
     * @return an instance of {@link CookieCsrfTokenRepository} with HttpOnly set to false
     */
    public static CookieCsrfTokenRepository withHttpOnlyFalse() {
        // Without HttpOnly, client-side script can read the token from the cookie.
        CookieCsrfTokenRepository result = new CookieCsrfTokenRepository();
        result.setCookieHttpOnly(false);
        return result;
    }

    private static String newRandomSecretKey() {
        // 32 random bytes hex-encode to a 64-character key.
        byte[] keyBytes = new byte[32];
        SECURE_RANDOM.nextBytes(keyBytes);
        return Hex.encodeHexString(keyBytes);
    }

    private String getRequestContext(HttpServletRequest request) {
        // Use the application's context path, or the root path if there is none
        String contextPath = request.getContextPath();
        // getContextPath is empty for the root context, and a cookie path must not be empty.
        return contextPath.length() > 0 ? contextPath : "/";
    }

    /**
     * Create a new CSRF token.
     */
    private String createNewToken() {
        StringBuilder token = new StringBuilder();
        // 16 letters or digits, so the random part never holds '-'. The token is "<16
        // chars>-<encrypted 16 chars>", and the check splits at the first '-'.
        String randomText = RandomStringUtils.random(16, 0, 0, true, true, null, SECURE_RANDOM);
        token.append(randomText);
        token.append("-");
        token.append(Des.encrypt(randomText, secretKey));
        return token.toString();
    }

    /**
     * Check if CSRF token is available.
     *
     * @param token a CSRF token
     * @return {@link Boolean#TRUE} if the encrypted part decrypts to the random part, otherwise {@link Boolean#FALSE}
     * @see Des
     */
    private boolean checkTokenIsAvailable(String token) {
        try {
            // The limit of 2 splits only at the first '-', so any '-' in the encrypted part stays
            // in tokens[1]. A token without '-' has one element, and the resulting exception is
            // caught as false.
            String[] tokens = token.split("-", 2);
            // Valid only when the encrypted half decrypts to the random half under the current
            // secretKey. A null decryption compares unequal.
            return StringUtils.equals(tokens[0], Des.decrypt(tokens[1], secretKey));
        } catch (Exception e) {
            logger.error("Check CSRF token '{}' availability thrown exception", token, e);
            return Boolean.FALSE;
        }
    }

}
