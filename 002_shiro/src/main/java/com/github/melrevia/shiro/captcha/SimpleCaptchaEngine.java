/*
 * Wraps a 130x48 SpecCaptcha of five digits and uppercase letters, built once per instance, so
 * write and getText describe the same captcha.
 */
package com.github.melrevia.shiro.captcha;

import com.wf.captcha.SpecCaptcha;
import com.wf.captcha.base.Captcha;

import java.io.OutputStream;

public class SimpleCaptchaEngine implements CaptchaEngine {
    private SpecCaptcha specCaptcha;

    public SimpleCaptchaEngine() {
        this.specCaptcha = new SpecCaptcha(130, 48, 5);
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
