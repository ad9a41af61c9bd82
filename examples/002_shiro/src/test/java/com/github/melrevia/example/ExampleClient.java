/*
 * Drives the 002 example app over HTTP as a browser would, for tests. One HttpClient shares a
 * CookieManager, so each response's cookies go out on later requests and can be read back with
 * cookie(). post() builds URL-encoded form POSTs that copy the XSRF-TOKEN cookie into the
 * X-CSRF-TOKEN header, and request() builds anything else. captcha() asks /jCaptcha for an image
 * so the server sets J-CAPTCHA, then reads the answer from Redis under that cookie's value, and
 * login() sends it with the credentials.
 */
package com.github.melrevia.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * A browser-like client of the example app: it keeps cookies and sends the CSRF header from the cookie.
 */
class ExampleClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Package-visible so the restart test can copy these cookies into a client for a new app
     * instance.
     */
    final CookieManager cookies = new CookieManager();

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    private final String base;

    private final RedisTemplate<String, String> redisTemplate;

    ExampleClient(int port, RedisTemplate<String, String> redisTemplate) {
        this.base = "http://localhost:" + port;
        this.redisTemplate = redisTemplate;
    }

    HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        // No status check: error answers come back as bodies, and the tests read the code from
        // their JSON.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    String get(String path) throws Exception {
        return new String(send(request(path)).body(), StandardCharsets.UTF_8);
    }

    /** A form POST with the CSRF header from the cookie. */
    HttpRequest.Builder post(String path, Map<String, String> form) {
        // Only values are URL-encoded and keys go as given; for example a captcha value "a b" is
        // sent as captcha=a+b.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .header("X-CSRF-TOKEN", cookie("XSRF-TOKEN"))
                .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    String cookie(String name) {
        // Takes the first stored cookie of that name, whatever its path, and an empty string when
        // none is stored.
        return cookies.getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse("");
    }

    /** Fetches a captcha image and returns its text as kept in Redis. */
    String captcha() throws Exception {
        // The response body is ignored; the call is made for the J-CAPTCHA cookie it leaves
        // behind.
        send(request("/jCaptcha"));
        return redisTemplate.opsForValue().get("J:CAPTCHA:" + cookie("J-CAPTCHA"));
    }

    /** POST /login with a fresh captcha. */
    JsonNode login(String username, String password) throws Exception {
        String captcha = captcha();
        return json(send(post("/login", Map.of("username", username, "password", password, "captcha", captcha))).body());
    }

    static JsonNode json(byte[] body) throws Exception {
        return MAPPER.readTree(body);
    }

    JsonNode getJson(String path) throws Exception {
        return json(send(request(path)).body());
    }
}
