package com.github.melrevia.shiro.captcha.engine;

import java.io.OutputStream;

/**
 * CAPTCHA AUTHENTICATION service, entry class
 */
public interface CaptchaEngine {

    /**
     * Write the generated CAPTCHA image to the specified 'outputStream'
     *
     * @param outputStream stream
     */
    void write(OutputStream outputStream);

    /**
     * Get an authentication code
     *
     * @return the CAPTCHA text
     */
    String getText();
}
