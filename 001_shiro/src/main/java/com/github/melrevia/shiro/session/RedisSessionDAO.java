package com.github.melrevia.shiro.session;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.ValidatingSession;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session DAO that stores {@link Session} instances in Redis through Redisson,
 * so sessions can be shared across servers in a cluster.
 * <p>Sessions read within a request are also kept in {@link SessionHolder} for reuse, until the
 * request ends.
 */
public class RedisSessionDAO extends AbstractSessionDAO implements ServletRequestListener {

    private static final Logger logger = LoggerFactory.getLogger(RedisSessionDAO.class);

    /**
     * The default Redis session key format.
     */
    private static final String DEFAULT_SESSION_CACHE_NAME = "shiro-activeSessionCache:%s";

    /**
     * Marker for a missing session.
     */
    private static final Session NULL_SESSION = null;

    /**
     * Key format for cached sessions, the session id is filled in
     */
    private String sessionsCacheName = DEFAULT_SESSION_CACHE_NAME;

    private final RedissonClient redissonClient;

    /**
     * Construct an instance of {@link RedisSessionDAO} with the given {@link RedissonClient}.
     */
    public RedisSessionDAO(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public String getSessionsCacheName() {
        return sessionsCacheName;
    }

    public void setSessionsCacheName(String sessionsCacheName) {
        this.sessionsCacheName = sessionsCacheName;
    }

    @Override
    public Serializable create(Session session) {
        // super.create calls doCreate to assign the id. The session is cached only after that,
        // since the Redis key needs the id.
        Serializable sessionId = super.create(session);
        cache(session, sessionId);
        return sessionId;
    }

    @Override
    public Session readSession(Serializable sessionId) {
        // The thread holder is tried first, then Redis. On a miss, super.readSession calls
        // doReadSession, which returns null, so Shiro throws UnknownSessionException.
        Session s = getCachedSession(sessionId);
        if (s == NULL_SESSION) {
            s = super.readSession(sessionId);
        }
        return s;
    }

    /**
     * Get a session from {@link ThreadLocal} or Redis with {@link Serializable} to the {@link Session}.
     *
     * @param sessionId Session id
     * @return the {@link Session} based on {@link Serializable} the id
     */
    private Session getCachedSession(Serializable sessionId) {
        try {
            Session session = SessionHolder.getSession();
            // A holder session is reused only when its id matches; otherwise Redis is read.
            if (!Objects.isNull(session) && sessionId.equals(session.getId())) {
                return session;
            }

            RBucket<Session> rBucket = redissonClient.getBucket(getSessionCacheKey(sessionId));
            if (rBucket.isExists()) {
                session = rBucket.get();
                if (logger.isDebugEnabled()) {
                    logger.debug("Get Session '{}' from Redis Cache", session);
                }
                // to ThreadLocal
                SessionHolder.setSession(session);
                return session;
            } else {
                logger.debug("Get Session is null from Cache with sessionId '{}'", sessionId);
                return NULL_SESSION;
            }
        } catch (Exception e) {
            // A Redis failure is treated as a miss, so the read ends in UnknownSessionException
            // rather than this exception.
            logger.error("Get Session from Cache with sessionId '{}' thrown exception", sessionId, e);
            // Treat a cache failure as a cache miss
            return NULL_SESSION;
        }
    }

    /**
     * Cache the {@link Session} for {@link Session#getTimeout()} milliseconds.
     *
     * @param session   Session
     * @param sessionId sessionId
     */
    private void cache(Session session, Serializable sessionId) {
        // A null session or id is never written to Redis.
        if (session == NULL_SESSION || null == sessionId) {
            return;
        }

        // The TTL equals the session timeout, e.g. 1800000 ms is 30 minutes. Each update restarts
        // it.
        cache(session, sessionId, session.getTimeout());
        // to ThreadLocal
        SessionHolder.setSession(session);
    }

    /**
     * Store the {@link Session} in Redis.
     *
     * @param session      Session
     * @param sessionId    sessionId
     * @param expireMillis expireDuration
     */
    private void cache(Session session, Serializable sessionId, Long expireMillis) {
        if (logger.isDebugEnabled()) {
            logger.debug("Set Session '{}' to Cache at expireDuration '{}'", session, Duration.ofMillis(expireMillis));
        }
        RBucket<Session> rBucket = redissonClient.getBucket(getSessionCacheKey(sessionId));
        // set replaces both the value and its expiry.
        rBucket.set(session, expireMillis, TimeUnit.MILLISECONDS);
    }

    private String getSessionCacheKey(Serializable sessionId) {
        return String.format(getSessionsCacheName(), sessionId);
    }

    @Override
    public void update(Session session) {
        doUpdate(session);

        // Stopped or expired sessions are removed instead of rewritten, so Redis never keeps an
        // invalid one.
        if (session instanceof ValidatingSession) {
            if (((ValidatingSession) session).isValid()) {
                cache(session, session.getId());
            } else {
                unCache(session);
            }
        } else {
            cache(session, session.getId());
        }
    }

    /**
     * Remove the {@link Session} from Redis and from the ThreadLocal holder.
     *
     * @param session Session
     */
    private void unCache(Session session) {
        if (session == NULL_SESSION) {
            return;
        }
        Serializable id = session.getId();

        if (null == id) {
            return;
        }

        RBucket<Session> rBucket = redissonClient.getBucket(getSessionCacheKey(id));
        // The holder is cleared as well, so the same request cannot read the removed session back.
        rBucket.delete();
        if (logger.isDebugEnabled()) {
            logger.debug("Remove Session from Cache with sessionId '{}'", id);
        }

        // from ThreadLocal
        SessionHolder.removeSession();
    }

    @Override
    public void delete(Session session) {
        unCache(session);
        doDelete(session);
    }

    protected void doDelete(Session session) {
        if (logger.isDebugEnabled()) {
            logger.debug("Does nothing - parent class persists to cache with sessionId '{}'", session.getId());
        }
    }

    protected void doUpdate(Session session) {
        if (logger.isDebugEnabled()) {
            logger.debug("Does nothing - parent class persists to cache with sessionId '{}'", session.getId());
        }
    }

    /**
     * Removes the session from {@link SessionHolder} when the request ends, so the next request
     * reads it from Redis.
     */
    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        // This runs only if the DAO is registered as a servlet request listener.
        SessionHolder.removeSession();
    }

    /**
     * Active sessions are not tracked.
     *
     * @return an empty collection
     */
    @Override
    public Collection<Session> getActiveSessions() {
        // Session validation that walks active sessions finds none here. Expired sessions leave
        // Redis only through the TTL.
        return Collections.emptySet();
    }

    /**
     * Generates a new sessionId and assigns it to the session.
     *
     * @param session Session
     * @return the new sessionId
     */
    @Override
    protected Serializable doCreate(Session session) {

        Serializable sessionId = generateSessionId(session);
        assignSessionId(session, sessionId);
        if (logger.isDebugEnabled()) {
            logger.debug("Create Session with sessionId '{}'", sessionId);
        }
        return sessionId;
    }

    /**
     * Sessions are only read from the cache, so this lookup finds nothing.
     *
     * @param sessionId Session id {@link Serializable}
     * @return always null
     */
    @Override
    protected Session doReadSession(Serializable sessionId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Should never execute because this implementation relies on parent class to access cache with sessionId：'{}'", sessionId);
        }
        // Null makes AbstractSessionDAO.readSession throw UnknownSessionException.
        return NULL_SESSION;
    }
}
