/*
 * Serves the captcha endpoint: it takes an engine from the manager, stores the engine's text
 * through the manager, sets the PNG type and writes the image to the response. It never calls the
 * filter chain, so the request stops here.
 */
package com.github.melrevia.shiro.captcha;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Answers the captcha request itself with a new PNG image; the request goes no further.
 */
public class JCaptchaFilter extends OncePerRequestFilter {

    private final DefaultCaptchaManager captchaManager;

    public JCaptchaFilter(DefaultCaptchaManager captchaManager) {
        this.captchaManager = captchaManager;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // One engine instance supplies both the stored text and the written image, so the two
        // agree.
        CaptchaEngine engine = captchaManager.getCaptchaEngine();
        // Runs before the body is written, so anything store adds to the response headers still
        // goes out.
        captchaManager.store(request, response, engine.getText());
        response.setContentType("image/png");
        engine.write(response.getOutputStream());
    }
}
