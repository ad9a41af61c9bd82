/*
 * Integration tests that start the app on a random port and drive it over HTTP through
 * ExampleClient. A RedissonClient reads and deletes Redis keys directly, so cache and captcha
 * state can be checked. setUp gives each test a fresh client, so no cookies or session carry over.
 * Some tests call beans directly: the CacheManager and the filter named "sess".
 */
package com.github.melrevia.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.melrevia.shiro.session.SessionHolder;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * What part 001 does for an app, through the example app, real Redis and H2.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    /**
     * Key layout: app prefix, the realm's cache name, "shiro", the key's simple class name, then
     * its text. The authentication cache is keyed by the username String.
     */
    private static final String AUTHENTICATION_KEY =
            "example-001:com.github.melrevia.shiro.realm.SimpleJdbcRealm.authenticationCache:shiro:String:alice";

    /**
     * The authorization cache is keyed by the principal collection, whose text here is "alice".
     */
    private static final String AUTHORIZATION_KEY =
            "example-001:com.github.melrevia.shiro.realm.SimpleJdbcRealm.authorizationCache:shiro:SimplePrincipalCollection:alice";

    @LocalServerPort
    int port;

    @Autowired
    RedissonClient redissonClient;

    ExampleClient client;

    @BeforeEach
    void setUp() {
        client = new ExampleClient(port, redissonClient);
    }

    @Test
    void loginChecksThePasswordAgainstTheJdbcRealm() throws Exception {
        // No cached login, so the realm reads the user and puts the login into the Redis cache.
        redissonClient.getKeys().delete(AUTHENTICATION_KEY);
        // A wrong password gives 401, an unknown user 404, and the right password returns the map
        // from me().
        assertThat(client.login("alice", "wrong").get("code").asInt()).isEqualTo(401);
        assertThat(client.login("nobody", "alice123").get("code").asInt()).isEqualTo(404);
        assertThat(client.login("alice", "alice123").get("principal").asText()).isEqualTo("alice");
    }

    @Test
    void requiresAuthorizeChecksRolesAndPermissions() throws Exception {
        // An anonymous client gets 401 on both paths. bob lacks the role and the permission and
        // gets 403, and alice gets the plain bodies.
        assertThat(client.getJson("/admin").get("code").asInt()).isEqualTo(401);
        assertThat(client.getJson("/report").get("code").asInt()).isEqualTo(401);

        client.login("bob", "bob123");
        assertThat(client.getJson("/admin").get("code").asInt()).isEqualTo(403);
        assertThat(client.getJson("/report").get("code").asInt()).isEqualTo(403);

        // A second client keeps alice's session apart from bob's.
        ExampleClient alice = new ExampleClient(port, redissonClient);
        alice.login("alice", "alice123");
        assertThat(alice.get("/admin")).isEqualTo("admin");
        assertThat(alice.get("/report")).isEqualTo("report");
    }

    @Test
    void captchaPassesOnceIgnoringCase() throws Exception {
        HttpResponse<byte[]> image = client.send(client.request("/captcha"));
        assertThat(image.headers().firstValue("Content-Type")).hasValue("image/png");
        // 0x89 followed by "PNG" opens the PNG signature.
        assertThat(image.body()).startsWith(0x89, 'P', 'N', 'G');
        // The captcha text sits in Redis under "J:CAPTCHA:" plus the value of the J-CAPTCHA
        // cookie, and it is 5 characters long.
        String captcha = redissonClient.<String>getBucket("J:CAPTCHA:" + client.cookie("J-CAPTCHA")).get();
        assertThat(captcha).hasSize(5);

        Map<String, String> form = Map.of("username", "alice", "password", "alice123", "captcha", "wrong");
        // A wrong captcha gives 400. The lower-cased right one passes, and repeating the same form
        // gives 400 again because the captcha is used up.
        assertThat(postLogin(form).get("code").asInt()).isEqualTo(400);
        form = Map.of("username", "alice", "password", "alice123", "captcha", captcha.toLowerCase());
        assertThat(postLogin(form).get("principal").asText()).isEqualTo("alice");
        assertThat(postLogin(form).get("code").asInt()).isEqualTo(400);
    }

    private JsonNode postLogin(Map<String, String> form) throws Exception {
        // Sends the CSRF header taken from the cookie, so only the captcha decides the outcome.
        return ExampleClient.json(client.send(client.form("/login", form)
                .header("X-CSRF-TOKEN", client.cookie("C-XSRF-TOKEN"))).body());
    }

    @Test
    void csrfTokenFromTheCookieMustComeBackInTheHeader() throws Exception {
        // A GET passes the CSRF check and receives the token cookie.
        client.get("/me");
        String token = client.cookie("C-XSRF-TOKEN");
        assertThat(token).isNotBlank();

        HttpRequest.Builder json = client.request("/login?username=alice&password=alice123")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}"));
        JsonNode refused = ExampleClient.json(client.send(json).body());
        // A JSON POST without the token is refused with code 403 in the body. The form POST below
        // fails with HTTP status 500 instead.
        assertThat(refused.get("code").asInt()).isEqualTo(403);

        HttpResponse<byte[]> form = client.send(client.form("/login", Map.of("username", "alice", "password", "x")));
        assertThat(form.statusCode()).isEqualTo(500);

        // With the header the request reaches the controller, which then asks for the captcha.
        HttpResponse<byte[]> passed = client.send(client.form("/login", Map.of("username", "alice", "password", "x"))
                .header("X-CSRF-TOKEN", client.cookie("C-XSRF-TOKEN")));
        // No captcha was sent, so the controller answers 400.
        assertThat(ExampleClient.json(passed.body()).get("code").asInt()).isEqualTo(400);
    }

    @Test
    void loginCachesAuthenticationAndAuthorizationInRedis(@Autowired CacheManager cacheManager) throws Exception {
        // Both keys are deleted first, so a count of 2 proves this login and the /admin request
        // wrote them.
        redissonClient.getKeys().delete(AUTHENTICATION_KEY, AUTHORIZATION_KEY);
        client.login("alice", "alice123");
        // The role check on /admin fills the authorization cache.
        client.get("/admin");
        assertThat(redissonClient.getKeys().countExists(AUTHENTICATION_KEY, AUTHORIZATION_KEY)).isEqualTo(2);
        // Each cache keeps its own entries, even under the same key.
        assertThat(cacheManager.getCache("other").get("alice")).isNull();

        // A principal that is not a String, such as a user id, is keyed by the MD5 of its text.
        SimplePrincipalCollection userId = new SimplePrincipalCollection(1L, "realm");
        // A non-String principal makes the round trip through put and get.
        cacheManager.getCache("other").put(userId, "alice");
        assertThat(cacheManager.getCache("other").get(userId)).isEqualTo("alice");
    }

    @Test
    void sessionUtilsShowsThePrincipalAndUserId() throws Exception {
        // An anonymous /me gives 401. After login, bob's id of 2 comes from the users table.
        assertThat(client.getJson("/me").get("code").asInt()).isEqualTo(401);
        client.login("bob", "bob123");
        JsonNode me = client.getJson("/me");
        assertThat(me.get("principal").asText()).isEqualTo("bob");
        assertThat(me.get("userId").asLong()).isEqualTo(2L);
    }

    @Test
    void sessFilterEmptiesSessionHolderAfterTheRequest(@Autowired @Qualifier("sess") Filter sess) throws Exception {
        // The filter runs synchronously on this thread, so the holder it empties is the one set
        // here.
        SessionHolder.setSession(new SimpleSession());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/me");
        sess.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        assertThat(SessionHolder.getSession()).isNull();
    }
}
