/*
 * Issues and verifies one-time captchas. A random id travels in a cookie while the answer stays in
 * Redis. store generates the text and image, saves the text under the id with a TTL, sets the
 * cookie and streams the image. check reads the id back from the request cookie and compares it
 * with the submitted text. A successful check deletes the Redis entry and tells the browser to
 * drop the cookie.
 */
package com.github.melrevia.shiro.captcha;

import com.github.melrevia.shiro.captcha.engine.CaptchaEngine;
import com.github.melrevia.shiro.captcha.engine.SimpleCaptchaEngine;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.web.servlet.Cookie;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.WebUtils;

public class DefaultCaptchaManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultCaptchaManager.class);

    private static final String DEFAULT_CAPTCHA_COOKIE_NAME = "J-CAPTCHA";

    /**
     * Filled with the captcha id, which gives keys such as J:CAPTCHA: followed by 32 hex
     * characters.
     */
    private static final String DEFAULT_CAPTCHA_KEY_FORMAT = "J:CAPTCHA:%s";

    /**
     * One minute, or 60,000 ms. A captcha not checked within this time is gone from Redis and
     * fails validation.
     */
    private static final Long DEFAULT_EXPIRE_TIME_MILLIS = Duration.ofMinutes(1).toMillis();

    private Long expireMillis = DEFAULT_EXPIRE_TIME_MILLIS;

    private final RedissonClient redissonClient;

    public DefaultCaptchaManager(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Long getExpireMillis() {
        return expireMillis;
    }

    /**
     * A new value applies only to captchas stored afterwards; entries already in Redis keep their
     * TTL.
     */
    public void setExpireMillis(Long expireMillis) {
        this.expireMillis = expireMillis;
    }

    public void store(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEngine captchaEngine = newCaptchaEngine();
        // The same engine instance supplies the text and later draws the image, so the two match.
        String captcha = captchaEngine.getText();

        // Makes the answer visible to the rest of this request under the cookie's name.
        request.setAttribute(DEFAULT_CAPTCHA_COOKIE_NAME, captcha);

        String captchaId = newCaptchaId();
        this.save(captchaId, captcha, expireMillis);

        // The cookie is added before any body is written, because headers can no longer be added
        // once the response is committed.
        Cookie cookie = new SimpleCookie(DEFAULT_CAPTCHA_COOKIE_NAME);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        // A max age of -1 makes this a session cookie, which the browser drops when it closes.
        cookie.setMaxAge(-1);
        cookie.setValue(captchaId);
        cookie.saveTo(request, response);

        // A write failure is only logged; by then the id is already stored and the cookie set.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            captchaEngine.write(outputStream);
        } catch (Exception e) {
            logger.error("Write captcha to ServletOutputStream thrown exception", e);
        }
    }

    private String newCaptchaId() {
        // A random UUID with its dashes stripped and letters uppercased, giving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Subclasses can override this to supply a different engine.
     */
    protected CaptchaEngine newCaptchaEngine() {
        return new SimpleCaptchaEngine();
    }

    public boolean check(HttpServletRequest request, HttpServletResponse response, String expected) {
        javax.servlet.http.Cookie cookie = WebUtils.getCookie(request, DEFAULT_CAPTCHA_COOKIE_NAME);
        if (Objects.isNull(cookie)) {
            return false;
        }
        String captchaId = cookie.getValue();
        if (StringUtils.isBlank(captchaId)) {
            return false;
        }
        if (!validate(captchaId, expected)) {
            return false;
        }
        // A max age of 0 tells the browser to delete the cookie, and this happens only after a
        // successful match.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        return true;
    }

    private void save(String captchaId, String captcha, Long timeMillis) {
        RBucket<String> rBucket = redissonClient.getBucket(toCacheKey(captchaId));
        rBucket.set(captcha, timeMillis, TimeUnit.MILLISECONDS);
        if (logger.isDebugEnabled()) {
            logger.debug("Store captcha '{}' with captchaId '{}' and expireMillis '{}'", captcha, captchaId, expireMillis);
        }
    }

    private boolean validate(String captchaId, String expected) {
        RBucket<String> rBucket = redissonClient.getBucket(toCacheKey(captchaId));
        String captcha = rBucket.get();
        if (logger.isDebugEnabled()) {
            logger.debug("Validate actual captcha '{}' with expected '{}'", captcha, expected);
        }
        // The match ignores case. The delete runs only on a match, so a wrong answer leaves the
        // captcha usable until it expires, while a right one consumes it. If another request
        // deleted it first, delete returns false and this check fails. When the entry is gone,
        // captcha is null. A null expected then counts as equal, yet the check still fails because
        // delete returns false.
        return StringUtils.equalsIgnoreCase(captcha, expected) && rBucket.delete();
    }

    private String toCacheKey(String captchaId) {
        return String.format(DEFAULT_CAPTCHA_KEY_FORMAT, captchaId);
    }

}
