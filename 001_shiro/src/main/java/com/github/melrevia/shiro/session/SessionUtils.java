/*
 * Reads and writes attributes on the current Shiro subject's session. Every call goes through
 * getSession, which only uses a session that already exists and never creates one. Calls with no
 * subject or no session fail with UnauthenticatedException. The user id is stored under a key
 * prefixed with the class name.
 */
package com.github.melrevia.shiro.session;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * Access to {@link Session} attributes of the current user.
 *
 * <p>it is based on the data operations provided {@link Subject}.
 */
public class SessionUtils {

    private static final String USER_ID_KEY = SessionUtils.class.getName() + "_USER_ID";

    private SessionUtils() {
    }

    public static Optional<Long> getUserId() {
        return getAttribute(USER_ID_KEY, Long.class);
    }

    public static void setUserId(Long userId) {
        setAttribute(USER_ID_KEY, userId);
    }

    public static String getPrincipal() {
        // The cast expects a String principal and throws ClassCastException for any other type; a
        // null or blank principal is reported as an expired login.
        String principal = (String) getSubject().getPrincipal();
        if (StringUtils.isBlank(principal)) {
            throw new UnauthenticatedException("登录会话已过期");
        }
        return principal;
    }

    public static void setAttribute(String name, Object value) {
        getSession().setAttribute(name, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getAttribute(String name, Class<T> clazz) {
        Object object = getSession().getAttribute(name);
        // A stored value of the wrong type gives an empty result rather than an exception; for
        // example, an Integer read with Long.class yields Optional.empty().
        if (Objects.nonNull(object) && clazz.isInstance(object)) {
            return Optional.of((T) object);
        } else {
            return Optional.empty();
        }
    }

    private static Subject getSubject() {
        // A null subject is turned into the same expired-login exception that is used for a
        // missing session.
        return Optional.ofNullable(SecurityUtils.getSubject())
                .orElseThrow(() -> new UnauthenticatedException("登录会话已过期"));
    }

    private static Session getSession() {
        // Passing false means no session is created when none exists, so a missing session throws
        // here instead.
        return Optional.ofNullable(getSubject().getSession(false))
                .orElseThrow(() -> new UnauthenticatedException("登录会话已过期"));
    }

}
