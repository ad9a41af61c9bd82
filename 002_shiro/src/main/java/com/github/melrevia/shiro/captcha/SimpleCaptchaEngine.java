package com.github.melrevia.shiro.captcha;

import com.wf.captcha.SpecCaptcha;

import java.io.OutputStream;

public class SimpleCaptchaEngine implements CaptchaEngine {
    private SpecCaptcha specCaptcha;

    public SimpleCaptchaEngine() {
        SpecCaptcha specCaptcha = new SpecCaptcha(130, 48, 5);
        specCaptcha.setCharType(6);
        this.specCaptcha = specCaptcha;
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
