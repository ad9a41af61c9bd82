package com.github.melrevia.shiro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.melrevia.shiro.cache.ShiroRedisCache;
import com.github.melrevia.shiro.captcha.RedisCaptchaStore;
import com.github.melrevia.shiro.session.RedisSessionDAO;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.util.Base64Utils;
import org.xerial.snappy.Snappy;

/**
 * The rules of the stores that part 002 keeps in Redis: captchas, the Shiro cache and sessions.
 */
class RedisStoresTest {

    /**
     * These tests need a Redis server on localhost:6379.
     */
    private static final LettuceConnectionFactory CONNECTION_FACTORY = new LettuceConnectionFactory("localhost", 6379);

    private static final StringRedisTemplate REDIS = connect();

    private static StringRedisTemplate connect() {
        // The factory must be initialised before the template uses it. It is shared by every test
        // and destroyed once, after all of them.
        CONNECTION_FACTORY.afterPropertiesSet();
        return new StringRedisTemplate(CONNECTION_FACTORY);
    }

    @AfterAll
    static void close() {
        CONNECTION_FACTORY.destroy();
    }

    @Test
    void captchaSurvivesAWrongGuessAndExpires() {
        RedisCaptchaStore store = new RedisCaptchaStore(REDIS);
        // The TTL is given in milliseconds: 60_000 ms is 60 s, and getExpire reports seconds, so
        // the result falls between 1 and 60.
        store.save("test:captcha", "AB12C", 60_000L);
        assertThat(REDIS.getExpire("test:captcha")).isBetween(1L, 60L);

        // A wrong guess returns false and keeps the captcha. The right guess then passes ignoring
        // case and deletes the key.
        assertThat(store.validate("test:captcha", "AB12X")).isFalse();
        assertThat(store.validate("test:captcha", "ab12c")).isTrue();
        assertThat(REDIS.hasKey("test:captcha")).isFalse();
    }

    @Test
    void cacheKeepsSnappyCompressedJavaSerializationInBase64() throws Exception {
        // The key is built from the key's simple class name and the key itself: "alice" becomes
        // test:shiro:String:alice.
        ShiroRedisCache<Object, Object> cache = new ShiroRedisCache<>(REDIS, "test:shiro:%s:%s", 60_000L);
        // Stale entries from earlier runs are deleted first so they cannot answer the gets.
        REDIS.delete(List.of("test:shiro:String:alice", "test:shiro:String:thread"));

        cache.put("alice", List.of("admin", "report:read"));
        // The stored text is Base64 of Snappy-compressed Java serialization, so reading it back
        // means decoding, then uncompressing, then deserializing.
        byte[] stored = Snappy.uncompress(Base64Utils.decodeFromString(REDIS.opsForValue().get("test:shiro:String:alice")));
        assertThat(new JdkSerializationRedisSerializer().deserialize(stored)).isEqualTo(List.of("admin", "report:read"));
        assertThat(cache.get("alice")).isEqualTo(List.of("admin", "report:read"));

        // A principal that is not a String, such as a user id, is keyed by the MD5 of its text.
        SimplePrincipalCollection userId = new SimplePrincipalCollection(1L, "realm");
        cache.put(userId, "alice");
        assertThat(cache.get(userId)).isEqualTo("alice");

        // A value Java serialization refuses is not cached; the failure is only logged.
        assertThat(cache.put("thread", new Thread())).isNull();
        // Nothing was stored, so get finds nothing.
        assertThat(cache.get("thread")).isNull();
    }

    @Test
    void sessionIsReadFromRedisOnceTheThreadsCopyIsGone() throws Exception {
        RedisSessionDAO dao = new RedisSessionDAO(REDIS);
        SimpleSession session = new SimpleSession();
        session.setAttribute("userId", 1L);
        // create stores the session in Redis and returns its new id.
        Serializable id = dao.create(session);

        // A new thread holds no copy of the session, so it reads the one in Redis.
        Session read = CompletableFuture.supplyAsync(() -> dao.readSession(id), task -> new Thread(task).start()).get();
        // A different instance shows the session was read from Redis, not taken from the thread's
        // copy.
        assertThat(read).isNotSameAs(session);
        assertThat(read.getAttribute("userId")).isEqualTo(1L);

        // Delete drops this thread's copy and the one in Redis.
        dao.delete(session);
        // An id that is gone from Redis throws instead of returning null.
        assertThatThrownBy(() -> dao.readSession(id)).isInstanceOf(UnknownSessionException.class);
    }
}
