package com.github.melrevia.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Sessions live in Redis: the same cookie finds the user and the session attribute after the app restarts.
 */
class SessionRestartTest {

    @Test
    void sessionSurvivesARestart() throws Exception {
        ExampleClient client;
        // The client lives outside the block, so its cookies outlast the first app.
        try (ConfigurableApplicationContext first = start()) {
            client = new ExampleClient(port(first), redisTemplate(first));
            client.login("alice", "alice123");
            String sessionId = client.cookie("JSESSIONID");
            // The session is kept in Redis under this prefix plus the JSESSIONID value.
            assertThat(redisTemplate(first).hasKey("shiro-activeSessionCache:" + sessionId)).isTrue();
        }
        try (ConfigurableApplicationContext second = start()) {
            ExampleClient again = new ExampleClient(port(second), redisTemplate(second));
            // The cookies are stored under the bare host, so they are sent to the second app's new
            // port.
            client.cookies.getCookieStore().getCookies().forEach(c -> again.cookies.getCookieStore().add(URI.create("http://localhost"), c));
            JsonNode me = again.getJson("/me");
            assertThat(me.get("principal").asText()).isEqualTo("alice");
            assertThat(me.get("userId").asLong()).isEqualTo(1L);

            // A session deleted in Redis (a logout on another server) is gone on the thread that served it.
            redisTemplate(second).delete("shiro-activeSessionCache:" + again.cookie("JSESSIONID"));
            // /me is not guarded here, so a dropped session shows as a null principal rather than
            // a 401.
            assertThat(again.getJson("/me").get("principal").isNull()).isTrue();
        }
    }

    @SuppressWarnings("unchecked")
    private static RedisTemplate<String, String> redisTemplate(ConfigurableApplicationContext context) {
        // The bean is fetched by name with the raw RedisTemplate class, hence the unchecked
        // warning being suppressed.
        return context.getBean("redisTemplate", RedisTemplate.class);
    }

    /** One worker thread, so each request is served by the thread that served the session before. */
    private static ConfigurableApplicationContext start() {
        // Port 0 picks a free port, so the two apps never clash.
        return new SpringApplicationBuilder(ExampleApplication.class).run("--server.port=0", "--server.tomcat.threads.max=1");
    }

    private static int port(ConfigurableApplicationContext context) {
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }
}
