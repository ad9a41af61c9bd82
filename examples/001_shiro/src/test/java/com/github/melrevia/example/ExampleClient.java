/*
 * Drives the example app over HTTP as a browser would, for tests. One HttpClient shares a
 * CookieManager, so cookies set by any response go out on later requests and can be read back with
 * cookie(). Requests are built by request() or form(), sent by send(), and read as text or as a
 * Jackson tree. captcha() first asks /captcha for an image so the server sets J-CAPTCHA, then
 * reads the answer from Redis under that cookie's value; login() sends that answer in a form POST
 * with the C-XSRF-TOKEN cookie copied into the X-CSRF-TOKEN header.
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

import org.redisson.api.RedissonClient;

/**
 * A browser-like client of the example app: it keeps cookies and sends the CSRF header from the cookie.
 */
class ExampleClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Package-visible so a test can copy one client's cookies into another, as the restart test
     * does.
     */
    final CookieManager cookies = new CookieManager();

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    private final String base;

    private final RedissonClient redissonClient;

    ExampleClient(int port, RedissonClient redissonClient) {
        this.base = "http://localhost:" + port;
        this.redissonClient = redissonClient;
    }

    HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    String get(String path) throws Exception {
        return new String(send(request(path)).body(), StandardCharsets.UTF_8);
    }

    HttpRequest.Builder form(String path, Map<String, String> form) {
        // Only values are URL-encoded and keys go as given; entries are joined with & in the map's
        // iteration order.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    String cookie(String name) {
        // Takes the first stored cookie of that name, whatever its path, and null when none is
        // stored.
        return cookies.getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }

    /** Fetches a captcha image and returns its text as kept in Redis. */
    String captcha() throws Exception {
        send(request("/captcha"));
        return redissonClient.<String>getBucket("J:CAPTCHA:" + cookie("J-CAPTCHA")).get();
    }

    /** POST /login with a fresh captcha and the CSRF header. */
    JsonNode login(String username, String password) throws Exception {
        String captcha = captcha();
        // The header value is read now, after the /captcha call; java.net.http rejects a null
        // header value, so the C-XSRF-TOKEN cookie must already be stored.
        return json(send(form("/login", Map.of("username", username, "password", password, "captcha", captcha))
                .header("X-CSRF-TOKEN", cookie("C-XSRF-TOKEN"))).body());
    }

    static JsonNode json(byte[] body) throws Exception {
        return MAPPER.readTree(body);
    }

    JsonNode getJson(String path) throws Exception {
        return json(send(request(path)).body());
    }
}
