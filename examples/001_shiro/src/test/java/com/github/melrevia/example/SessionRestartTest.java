package com.github.melrevia.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Sessions live in Redis: the same cookie finds the user after the app restarts.
 */
class SessionRestartTest {

    @Test
    void sessionSurvivesARestart() throws Exception {
        ExampleClient client;
        // The client lives outside the block, so its cookies outlast the first app.
        try (ConfigurableApplicationContext first = start()) {
            client = new ExampleClient(port(first), first.getBean(RedissonClient.class));
            client.login("alice", "alice123");
            String sessionId = client.cookie("JSESSIONID");
            // The session is kept in Redis under this prefix plus the JSESSIONID value.
            assertThat(first.getBean(RedissonClient.class).getBucket("shiro-activeSessionCache:" + sessionId).isExists()).isTrue();
        }
        try (ConfigurableApplicationContext second = start()) {
            ExampleClient again = new ExampleClient(port(second), second.getBean(RedissonClient.class));
            // The cookies are stored under the bare host, so they are sent to the second app's new
            // port.
            client.cookies.getCookieStore().getCookies().forEach(c -> again.cookies.getCookieStore().add(URI.create("http://localhost"), c));
            JsonNode me = again.getJson("/me");
            assertThat(me.get("principal").asText()).isEqualTo("alice");
            assertThat(me.get("userId").asLong()).isEqualTo(1L);

            // A session deleted in Redis (a logout on another server) is gone on the thread that served it.
            second.getBean(RedissonClient.class).getBucket("shiro-activeSessionCache:" + again.cookie("JSESSIONID")).delete();
            // After the delete, the same cookie no longer authenticates and the answer is 401.
            assertThat(again.getJson("/me").get("code").asInt()).isEqualTo(401);
        }
    }

    /** One worker thread, so each request is served by the thread that served the session before. */
    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(ExampleApplication.class).run("--server.port=0", "--server.tomcat.threads.max=1");
    }

    private static int port(ConfigurableApplicationContext context) {
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }
}
