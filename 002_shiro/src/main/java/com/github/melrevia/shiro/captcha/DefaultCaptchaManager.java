/*
 * Issues and verifies image captchas by pairing a browser cookie with a server-side store. store
 * puts a random id in a cookie and saves the answer, with an expiry, under a key built from that
 * id. check reads the cookie back, lets the CaptchaStore compare the answer, and on success asks
 * the browser to drop the cookie.
 */
package com.github.melrevia.shiro.captcha;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.web.servlet.Cookie;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.WebUtils;

public final class DefaultCaptchaManager {
    private static final Logger logger = LoggerFactory.getLogger(DefaultCaptchaManager.class);
    private static final String DEFAULT_CAPTCHA_COOKIE_NAME = "J-CAPTCHA";
    private static final String DEFAULT_CAPTCHA_KEY_FORMAT = "J:CAPTCHA:%s";

    /**
     * Five minutes (300000 ms), used by each store call unless changed beforehand.
     */
    private static final Long DEFAULT_EXPIRE_TIME_MILLIS = Duration.ofMinutes(5L).toMillis();
    private Long expireMillis = DEFAULT_EXPIRE_TIME_MILLIS;

    private Class<? extends CaptchaEngine> engineClazz;
    private CaptchaStore captchaStore;

    public DefaultCaptchaManager(Class<? extends CaptchaEngine> engineClazz, CaptchaStore captchaStore) {
        this.engineClazz = engineClazz;
        this.captchaStore = captchaStore;
    }

    public DefaultCaptchaManager(CaptchaStore captchaStore) {
        this(SimpleCaptchaEngine.class, captchaStore);
    }

    /**
     * Builds a fresh engine by reflection on each call, so each captcha is new; the class needs a
     * no-argument constructor, and failures are rethrown wrapped in RuntimeException.
     */
    public CaptchaEngine getCaptchaEngine() {
        try {
            return engineClazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void store(HttpServletRequest request, HttpServletResponse response, String captcha) {
        Cookie cookie = new SimpleCookie(DEFAULT_CAPTCHA_COOKIE_NAME);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(-1);

        // Dashless uppercased UUID, 32 hex characters; it is both the cookie value and the store
        // key suffix.
        String captchaId = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
        cookie.setValue(captchaId);
        cookie.saveTo(request, response);
        // Makes the answer readable for the rest of this request under an attribute named like the
        // cookie.
        request.setAttribute(DEFAULT_CAPTCHA_COOKIE_NAME, captcha);

        if (logger.isDebugEnabled()) {
            logger.debug("Store captcha [{}] with id [{}] expireMillis [{}]", captcha, captchaId, expireMillis);
        }
        captchaStore.save(getCacheKey(captchaId), captcha, expireMillis);
    }

    public boolean check(HttpServletRequest request, HttpServletResponse response, String expected) {
        javax.servlet.http.Cookie cookie = WebUtils.getCookie(request, DEFAULT_CAPTCHA_COOKIE_NAME);
        if (Objects.isNull(cookie)) {
            return Boolean.FALSE;
        }
        String captchaId = cookie.getValue();
        if (StringUtils.isBlank(captchaId)) {
            return Boolean.FALSE;
        }
        boolean isPassed = captchaStore.validate(getCacheKey(captchaId), expected);

        if (isPassed) {
            // Max age 0 on the response drops the cookie in the browser; after a failure the
            // cookie stays, so the same id can be retried while the stored answer lives.
            cookie.setMaxAge(0);
            response.addCookie(cookie);

            if (logger.isDebugEnabled()) {
                logger.debug("Validate captcha [{}] passed with id [{}]", expected, captchaId);
            }
        }
        return isPassed;
    }

    private String getCacheKey(String captchaId) {
        // Id ABC maps to J:CAPTCHA:ABC, matching the key that store saved under.
        return String.format(DEFAULT_CAPTCHA_KEY_FORMAT, captchaId);
    }

    public CaptchaStore getCaptchaStore() {
        return captchaStore;
    }

    public Long getExpireMillis() {
        return expireMillis;
    }

    public void setExpireMillis(Long expireMillis) {
        this.expireMillis = expireMillis;
    }
}
