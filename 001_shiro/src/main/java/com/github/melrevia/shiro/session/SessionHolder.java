/*
 * Keeps one Session per thread under a private key in Shiro's ThreadContext. The read, store and
 * remove calls all use that same key. A stored value stays on the thread until removeSession is
 * called, so the code that binds a session must also clear it when the request ends.
 */
package com.github.melrevia.shiro.session;

import org.apache.shiro.session.Session;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the current {@link Session} to the running thread through {@link ThreadContext},
 * which keeps its values in an internal {@link ThreadLocal} Map.
 */
public class SessionHolder extends ThreadContext {
    private static final Logger logger = LoggerFactory.getLogger(SessionHolder.class);

    /**
     * Prefixing the key with the class name keeps it apart from other entries in the shared
     * ThreadContext map.
     */
    private static final String SESSION_KEY = SessionHolder.class.getName() + "_SESSION_KEY";

    public static Session getSession() {
        // Returns null when nothing has been bound on this thread.
        Session session = (Session) get(SESSION_KEY);
        if (logger.isDebugEnabled()) {
            logger.debug("Get Session '{}' from SessionHolder with name '{}'", session, SESSION_KEY);
        }
        return session;
    }

    public static void setSession(Session session) {
        put(SESSION_KEY, session);
        if (logger.isDebugEnabled()) {
            logger.debug("Set Session '{}' to SessionHolder with name '{}'", session, SESSION_KEY);
        }
    }

    public static void removeSession() {
        // Pooled threads are reused, so a session that is never removed would be returned to a
        // later request on the same thread.
        remove(SESSION_KEY);
        if (logger.isDebugEnabled()) {
            logger.debug("Removed Session from SessionHolder with name '{}'", SESSION_KEY);
        }
    }

}
