/*
 * Captcha contract: render the image to a stream and expose its answer text.
 */
package com.github.melrevia.shiro.captcha;

import java.io.OutputStream;

public interface CaptchaEngine {
    void write(OutputStream outputStream);

    String getText();
}
