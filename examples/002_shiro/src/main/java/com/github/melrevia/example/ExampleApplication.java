/*
 * Serves three endpoints over Shiro: /login checks the captcha, logs the subject in and stores its
 * database id in the session; /me reports the principal and that id; /admin answers only to
 * holders of the admin role. A successful login ends by calling me(), so it answers with the same
 * JSON as /me. A failed captcha gives a 400 CommonResponse before any login attempt, while
 * failures inside subject.login are thrown out of the method.
 */
package com.github.melrevia.example;

import com.github.melrevia.common.entity.CommonResponse;
import com.github.melrevia.shiro.captcha.DefaultCaptchaManager;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.apache.shiro.subject.Subject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example app for part 002: uses the starter as any caller would.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    /**
     * One key serves as both the session attribute and the JSON field in /me, so /me reports
     * exactly what login stored.
     */
    private static final String USER_ID = "userId";

    private final DefaultCaptchaManager captchaManager;

    private final JdbcTemplate jdbcTemplate;

    public ExampleApplication(DefaultCaptchaManager captchaManager, JdbcTemplate jdbcTemplate) {
        this.captchaManager = captchaManager;
        this.jdbcTemplate = jdbcTemplate;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/login")
    public Object login(@RequestParam String username, @RequestParam String password,
                        @RequestParam(required = false) String captcha,
                        HttpServletRequest request, HttpServletResponse response) {
        // With required = false, a request without a captcha parameter is not rejected by binding
        // and reaches this check.
        if (!captchaManager.check(request, response, captcha)) {
            return CommonResponse.serverError(HttpStatus.BAD_REQUEST.value(), "验证码错误");
        }
        Subject subject = SecurityUtils.getSubject();
        subject.login(new UsernamePasswordToken(username, password));
        // Runs only after subject.login returns, since it throws on a failed login; queryForObject
        // throws when no users row, or more than one, matches the username.
        subject.getSession().setAttribute(USER_ID,
                jdbcTemplate.queryForObject("select id from users where username = ?", Long.class, username));
        return me();
    }

    @GetMapping("/me")
    public Map<String, Object> me() {
        Subject subject = SecurityUtils.getSubject();
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("principal", subject.getPrincipal());
        // Without a login both the principal and this attribute come back null.
        me.put(USER_ID, subject.getSession().getAttribute(USER_ID));
        return me;
    }

    @GetMapping("/admin")
    @RequiresRoles("admin")
    public String admin() {
        return "admin";
    }
}
