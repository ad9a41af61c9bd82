/*
 * Wraps a single SpecCaptcha held for the engine's lifetime, so the image sent by write and the
 * text returned by getText come from the same captcha.
 */
package com.github.melrevia.shiro.captcha.engine;

import com.wf.captcha.SpecCaptcha;
import com.wf.captcha.base.Captcha;

import java.io.OutputStream;

/**
 * Simple CAPTCHA AUTHENTICATION service, entry class
 */
public class SimpleCaptchaEngine implements CaptchaEngine {

    private final SpecCaptcha specCaptcha;

    public SimpleCaptchaEngine() {
        // SpecCaptcha arguments are width and height in pixels (130 by 48) and the number of
        // characters (5).
        this.specCaptcha = new SpecCaptcha(130, 48, 5);
        // Type: Number plus capital letter mix
        specCaptcha.setCharType(Captcha.TYPE_NUM_AND_UPPER);
    }

    @Override
    public void write(OutputStream outputStream) {
        specCaptcha.out(outputStream);
    }

    @Override
    public String getText() {
        return specCaptcha.text();
    }
}
