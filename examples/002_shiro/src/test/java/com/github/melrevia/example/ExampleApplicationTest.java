/*
 * Runs the 002 example app on a random port with real Redis and H2, driving it through
 * ExampleClient and inspecting Redis through the injected RedisTemplate. Each test gets a fresh
 * client, so cookies, session and CSRF token start empty, while Redis and the database are shared
 * across tests. The cases cover the JDBC realm's password check, role checks on /admin, single-use
 * captchas, the CSRF cookie-to-header rule, and where the realm's two caches keep their entries.
 */
package com.github.melrevia.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * What part 002 does for an app, through the example app, real Redis and H2.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    private static final String AUTHENTICATION_CACHE = "com.github.melrevia.shiro.realm.SimpleJdbcRealm.authenticationCache";

    private static final String AUTHORIZATION_CACHE = "com.github.melrevia.shiro.realm.SimpleJdbcRealm.authorizationCache";

    /**
     * Key built from the example-002 prefix, the cache name, then the cached key's simple class
     * name and value, here String and alice; the authorization key below uses
     * SimplePrincipalCollection because that cache is keyed by principals.
     */
    private static final String AUTHENTICATION_KEY = "example-002:" + AUTHENTICATION_CACHE + ":shiro:String:alice";

    private static final String AUTHORIZATION_KEY = "example-002:" + AUTHORIZATION_CACHE + ":shiro:SimplePrincipalCollection:alice";

    @LocalServerPort
    int port;

    @Autowired
    RedisTemplate<String, String> redisTemplate;

    ExampleClient client;

    @BeforeEach
    void setUp() {
        // A new client per test means no cookies carry over from an earlier test.
        client = new ExampleClient(port, redisTemplate);
    }

    @Test
    void loginChecksThePasswordAgainstTheJdbcRealm() throws Exception {
        // No cached login, so the realm reads the user from H2.
        redisTemplate.delete(AUTHENTICATION_KEY);
        // Every login call fetches a fresh captcha first, so these failures come from the realm: a
        // wrong password gives code 401 and an unknown user 404.
        assertThat(client.login("alice", "wrong").get("code").asInt()).isEqualTo(401);
        assertThat(client.login("nobody", "alice123").get("code").asInt()).isEqualTo(404);
        JsonNode me = client.login("alice", "alice123");
        assertThat(me.get("principal").asText()).isEqualTo("alice");
        // The id 1 is the session attribute that the controller looked up in the users table.
        assertThat(me.get("userId").asLong()).isEqualTo(1L);
    }

    @Test
    void requiresRolesLetsOnlyTheRoleHolderIn() throws Exception {
        // Before login /admin gives 401; bob is logged in but lacks the admin role, so it then
        // gives 403.
        assertThat(client.getJson("/admin").get("code").asInt()).isEqualTo(401);
        client.login("bob", "bob123");
        assertThat(client.getJson("/admin").get("code").asInt()).isEqualTo(403);

        // A second client has its own cookie store, so alice gets a session apart from bob's.
        ExampleClient alice = new ExampleClient(port, redisTemplate);
        alice.login("alice", "alice123");
        assertThat(alice.get("/admin")).isEqualTo("admin");
    }

    @Test
    void captchaPassesOnceIgnoringCase() throws Exception {
        // Fetched directly rather than through captcha() to check the image itself: a PNG content
        // type and body starting with the PNG signature bytes.
        HttpResponse<byte[]> image = client.send(client.request("/jCaptcha"));
        assertThat(image.headers().firstValue("Content-Type")).hasValue("image/png");
        assertThat(image.body()).startsWith(0x89, 'P', 'N', 'G');
        String captcha = redisTemplate.opsForValue().get("J:CAPTCHA:" + client.cookie("J-CAPTCHA"));
        assertThat(captcha).hasSize(5);

        // The answer is sent in lower case, so the first login passing shows the check ignores
        // case.
        Map<String, String> form = Map.of("username", "alice", "password", "alice123", "captcha", captcha.toLowerCase());
        assertThat(ExampleClient.json(client.send(client.post("/login", form)).body()).get("principal").asText())
                .isEqualTo("alice");
        // Sending the same form again gives code 400, so each captcha passes only once.
        assertThat(ExampleClient.json(client.send(client.post("/login", form)).body()).get("code").asInt())
                .isEqualTo(400);
    }

    @Test
    void csrfTokenFromTheCookieMustComeBackInTheHeader() throws Exception {
        // A plain GET is enough for the server to set the XSRF-TOKEN cookie.
        client.get("/me");
        assertThat(client.cookie("XSRF-TOKEN")).isNotBlank();

        // Built by hand so it lacks the X-CSRF-TOKEN header; the fields travel in the query string
        // since the body is empty.
        HttpRequest.Builder withoutHeader = client.request("/login?username=alice&password=x")
                .POST(HttpRequest.BodyPublishers.noBody());
        assertThat(client.send(withoutHeader).statusCode()).isEqualTo(403);

        // With the header the request reaches the controller, which then asks for the captcha.
        HttpResponse<byte[]> passed = client.send(client.post("/login", Map.of("username", "alice", "password", "x")));
        // Code 400 is the captcha refusal (no captcha was sent), which shows the CSRF check let
        // the request through.
        assertThat(ExampleClient.json(passed.body()).get("code").asInt()).isEqualTo(400);
    }

    @Test
    void loginCachesAuthenticationAndAuthorizationInRedis(@Autowired CacheManager cacheManager) throws Exception {
        // Both keys are deleted first so the checks below prove that this login and this /admin
        // call wrote them.
        redisTemplate.delete(List.of(AUTHENTICATION_KEY, AUTHORIZATION_KEY));
        client.login("alice", "alice123");
        // The role check on /admin is what fills the authorization cache.
        client.get("/admin");
        assertThat(redisTemplate.hasKey(AUTHENTICATION_KEY)).isTrue();
        assertThat(redisTemplate.hasKey(AUTHORIZATION_KEY)).isTrue();

        // Read back through Shiro's CacheManager: authentication entries are keyed by the username
        // string, authorization entries by the principal collection.
        AuthenticationInfo authentication = (AuthenticationInfo) cacheManager.getCache(AUTHENTICATION_CACHE).get("alice");
        assertThat(authentication.getPrincipals().getPrimaryPrincipal()).isEqualTo("alice");
        Cache<Object, Object> authorizationCache = cacheManager.getCache(AUTHORIZATION_CACHE);
        AuthorizationInfo authorization = (AuthorizationInfo) authorizationCache.get(authentication.getPrincipals());
        assertThat(authorization.getRoles()).containsExactly("admin");
        // Each cache keeps its own entries, even under the same key.
        assertThat(authorizationCache.get("alice")).isNull();
    }
}
