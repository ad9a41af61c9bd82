/*
 * Stores Shiro sessions in Redis as Base64 text of their JDK serialization, keyed by session id
 * and expiring after each session's timeout. A thread-local copy of the last session read or
 * written spares repeated Redis reads within one request, and requestDestroyed clears it at
 * request end. create and update write the session back, refreshing its TTL, while delete and
 * invalid sessions remove the key. A session missing from Redis cannot be read back, since
 * doReadSession returns null.
 */
package com.github.melrevia.shiro.session;

import com.github.melrevia.common.util.JsonUtils;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.ValidatingSession;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.util.Base64Utils;

public class RedisSessionDAO extends AbstractSessionDAO implements ServletRequestListener {

    private static final Logger logger = LoggerFactory.getLogger(RedisSessionDAO.class);

    /**
     * Key format with the session id in place of %s, e.g. id abc gives
     * shiro-activeSessionCache:abc; a replacement name needs the same placeholder to keep keys
     * distinct.
     */
    private static final String DEFAULT_SESSION_CACHE_NAME = "shiro-activeSessionCache:%s";

    /**
     * Per-thread copy of the current session; servlet threads are reused, so without clearing, a
     * later request for the same session on that thread would skip Redis and get an old copy.
     */
    private static final ThreadLocal<Session> sessionContext = new ThreadLocal<>();

    private static final Session NULL_SESSION = null;
    private String sessionsCacheName = DEFAULT_SESSION_CACHE_NAME;
    private RedisTemplate redisTemplate;
    private RedisSerializer<Object> objectSerializer = new JdkSerializationRedisSerializer();

    public RedisSessionDAO(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public String getSessionsCacheName() {
        return sessionsCacheName;
    }

    public void setSessionsCacheName(String sessionsCacheName) {
        this.sessionsCacheName = sessionsCacheName;
    }

    @Override
    public Serializable create(Session session) {
        // The parent assigns the id through doCreate before the session is first written to Redis.
        Serializable sessionId = super.create(session);
        cache(session, sessionId);
        return sessionId;
    }

    @Override
    public Session readSession(Serializable sessionId) {
        Session s = getCachedSession(sessionId);
        // On a miss the parent calls doReadSession, which returns null, so the parent's
        // unknown-session error results.
        if (s == NULL_SESSION) {
            s = super.readSession(sessionId);
        }
        return s;
    }

    protected Session getCachedSession(Serializable sessionId) {
        try {
            Session session = sessionContext.get();
            // A thread copy with the same id is returned as is; a different id forces a Redis read
            // that replaces the copy.
            if (!Objects.isNull(session) && (sessionId.equals(session.getId()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Get session [{}] with sessionId [{}] from context", JsonUtils.toJson(session), sessionId);
                }
            } else {
                ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
                String sessionSerialized = valueOperations.get(getSessionCacheKey(sessionId));
                if (StringUtils.isBlank(sessionSerialized)) {
                    logger.debug("Get session return null with sessionId [{}] from cache", sessionId);
                    return NULL_SESSION;
                }
                // Reverses the encoding done in the three-argument cache.
                session = (SimpleSession) objectSerializer.deserialize(Base64Utils.decodeFromString(sessionSerialized));
                if (logger.isDebugEnabled()) {
                    logger.debug("Get session [{}] with sessionId [{}] from cache", JsonUtils.toJson(session), sessionId);
                }
                sessionContext.set(session);
            }
            return session;
        } catch (Exception e) {
            // Redis failures, undecodable data or a value that is not a SimpleSession are logged
            // and reported as a miss, so readSession falls back to the parent.
            logger.error("Get session with sessionId [{}] from cache failed", sessionId, e);
            return NULL_SESSION;
        }
    }

    protected void cache(Session session, Serializable sessionId) {
        // The thread copy is set before the null checks, so even a null session replaces it.
        sessionContext.set(session);
        if (session == NULL_SESSION || null == sessionId) {
            return;
        }
        // The TTL equals the session timeout in milliseconds, e.g. 1800000 gives 30 minutes, so
        // each write restarts the expiry.
        cache(session, sessionId, Duration.ofMillis(session.getTimeout()));
    }

    protected void cache(Session session, Serializable sessionId, Duration expireDuration) {
        if (logger.isDebugEnabled()) {
            logger.debug("Put session [{}] with sessionId [{}] to cache", JsonUtils.toJson(session), sessionId);
        }
        String sessionSerialized = Base64Utils.encodeToString(objectSerializer.serialize(session));
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        valueOperations.set(getSessionCacheKey(sessionId), sessionSerialized, expireDuration);
    }

    private String getSessionCacheKey(Serializable sessionId) {
        return String.format(getSessionsCacheName(), sessionId);
    }

    public void update(Session session) {
        doUpdate(session);

        // Valid and non-validating sessions are rewritten in full with a fresh TTL; an invalid one
        // is removed from Redis and from the thread copy.
        if (session instanceof ValidatingSession) {
            if (((ValidatingSession) session).isValid()) {
                cache(session, session.getId());
            } else {
                uncache(session);
            }
        } else {
            cache(session, session.getId());
        }
    }

    protected void uncache(Session session) {
        // The thread copy is cleared first, even when there is no key to delete.
        sessionContext.remove();
        if (session == NULL_SESSION) {
            return;
        }
        Serializable id = session.getId();
        if (null == id) {
            return;
        }
        redisTemplate.delete(getSessionCacheKey(id));
        if (logger.isDebugEnabled()) {
            logger.debug("Removed cache session with sessionId [{}]", id);
        }
    }

    public void delete(Session session) {
        uncache(session);
        doDelete(session);
    }

    protected void doDelete(Session session) {
        if (logger.isDebugEnabled()) {
            logger.debug("Delete cache session with sessionId [{}]", session.getId());
        }
    }

    protected void doUpdate(Session session) {
        if (logger.isDebugEnabled()) {
            logger.debug("Update cache session with sessionId [{}]", session.getId());
        }
    }

    /**
     * 请求结束时清除线程中的会话副本，下一个请求从Redis读取
     */
    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        sessionContext.remove();
    }

    /**
     * Always empty, so anything enumerating active sessions finds none; Redis entries leave only
     * by TTL, update or delete.
     */
    public Collection<Session> getActiveSessions() {
        logger.warn("Do nothing the operation [getActiveSessions()] of RedisSessionDAO");
        return Collections.emptySet();
    }

    protected Serializable doCreate(Session session) {
        // Uses the parent's session id generator and sets the id on the session.
        Serializable sessionId = generateSessionId(session);
        assignSessionId(session, sessionId);
        if (logger.isDebugEnabled()) {
            logger.debug("Create session with sessionId [{}]", sessionId);
        }
        return sessionId;
    }

    protected Session doReadSession(Serializable sessionId) {
        logger.warn("Should never execute because this implementation relies on parent class to access cache with sessionId [{}]", sessionId);
        return NULL_SESSION;
    }
}
