/*
 * Stores captcha answers by id with an expiry, and checks submitted answers against them.
 */
package com.github.melrevia.shiro.captcha;

public interface CaptchaStore {
    void save(String id, String captcha, Long expireTimeMillis);

    boolean validate(String id, String captcha);
}
