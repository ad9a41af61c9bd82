/*
 * Issues CSRF tokens that can be checked without server-side state: each token is random text
 * followed by that text DES-encrypted under a secret key, and it travels in a cookie.
 * generateToken builds a token, and saveToken writes it to the cookie with the configured name,
 * path and lifetime. loadToken reads the cookie back, decrypts the second half and accepts the
 * token only when it matches the first, throwing otherwise.
 */
package com.github.melrevia.shiro.csrf;

import com.github.melrevia.common.algorithm.encryption.Des;
import com.github.melrevia.shiro.exception.InvalidCsrfTokenException;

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

public class CookieCsrfTokenRepository implements CsrfTokenRepository {
    private static final Logger logger = LoggerFactory.getLogger(CookieCsrfTokenRepository.class);

    /**
     * 64 hex characters from 32 random letters and digits, made once per class load; tokens issued
     * before a restart or by another JVM fail checkToken unless the same secretKey is set on both.
     */
    private static final String DEFAULT_SECRET_KEY = Hex.encodeHexString(
            RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom()).getBytes());
    private static final String DEFAULT_CSRF_PARAMETER_NAME = "_csrf";
    private static final String DEFAULT_CSRF_HEADER_NAME = "X-CSRF-TOKEN";
    private static final String DEFAULT_CSRF_COOKIE_NAME = "XSRF-TOKEN";
    /**
     * 3600 seconds, the default cookie max age.
     */
    private static final int ONE_HOUR = 60 * 60;


    private String parameterName = DEFAULT_CSRF_PARAMETER_NAME;
    private String headerName = DEFAULT_CSRF_HEADER_NAME;

    private String cookieName = DEFAULT_CSRF_COOKIE_NAME;
    private boolean cookieHttpOnly = true;
    private String cookiePath;

    private String secretKey = DEFAULT_SECRET_KEY;
    private int expireSeconds = ONE_HOUR;

    @Override
    public CsrfToken generateToken(HttpServletRequest request) {
        return new DefaultCsrfToken(headerName, parameterName, createNewToken());
    }

    @Override
    public void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new SimpleCookie(cookieName);
        cookie.setHttpOnly(cookieHttpOnly);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(this.expireSeconds);

        // A null token writes an empty value, which loadToken then treats as absent.
        String tokenValue = Objects.isNull(token) ? "" : token.getToken();

        cookie.setValue(tokenValue);
        // Without a configured path the cookie is scoped to the context path, so it is sent for
        // the whole application.
        if (StringUtils.isNotBlank(cookiePath)) {
            cookie.setPath(cookiePath);
        } else {
            cookie.setPath(getRequestContext(request));
        }

        cookie.saveTo(request, response);
    }

    @Override
    public CsrfToken loadToken(HttpServletRequest request) {
        javax.servlet.http.Cookie cookie = WebUtils.getCookie(request, cookieName);
        if (Objects.isNull(cookie)) {
            return null;
        }

        String tokenValue = cookie.getValue();
        // A missing cookie or blank value returns null, but a present value that fails checkToken
        // throws InvalidCsrfTokenException.
        if (StringUtils.isBlank(tokenValue)) {
            return null;
        }
        if (checkToken(tokenValue)) {
            return new DefaultCsrfToken(headerName, parameterName, tokenValue);
        }

        throw new InvalidCsrfTokenException("Invalid csrf token: " + tokenValue);
    }

    public void setParameterName(String parameterName) {
        Assert.notNull(parameterName, "parameterName is not null");
        this.parameterName = parameterName;
    }

    public void setHeaderName(String headerName) {
        Assert.notNull(headerName, "headerName is not null");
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
     * HttpOnly off lets page script read the cookie, e.g. to copy the token into a request header.
     */
    public static CookieCsrfTokenRepository withHttpOnlyFalse() {
        CookieCsrfTokenRepository result = new CookieCsrfTokenRepository();
        result.setCookieHttpOnly(false);
        return result;

    }

    private String getRequestContext(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        // An application deployed at the root has an empty context path, which becomes /.
        return contextPath.length() > 0 ? contextPath : "/";
    }

    private String createNewToken() {
        StringBuilder token = new StringBuilder();
        // Sixteen letters and digits, so the text holds no dash and the first dash of a generated
        // token marks where the ciphertext starts.
        String randomText = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
        // 随机码原文
        token.append(randomText);
        token.append("-");
        // DES加密后的随机码密文
        token.append(Des.encrypt(randomText, this.secretKey));

        return token.toString();
    }

    private boolean checkToken(String token) {
        try {
            // Limit 2 splits at the first dash only, keeping any dashes inside the ciphertext; a
            // token with no dash throws on tokens[1] and, like a decryption error, is logged and
            // counted as invalid.
            String[] tokens = token.split("-", 2);
            // 解密后对比随机码
            return StringUtils.equals(tokens[0], Des.decrypt(tokens[1], this.secretKey));
        } catch (Exception ex) {
            logger.error("Check csrf token [{}] error", token, ex);
            return false;
        }
    }

}
