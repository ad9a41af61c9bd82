package com.github.melrevia.shiro.session;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.servlet.AdviceFilter;

/**
 * {@link SessionHolderCleanupFilter} removes the {@link SessionHolder} session after each request,
 * so the {@link ThreadLocal} value does not outlive the request.
 */
public class SessionHolderCleanupFilter extends AdviceFilter {

    @Override
    public void afterCompletion(ServletRequest request, ServletResponse response,
                                Exception exception) throws Exception {
        // AdviceFilter calls this even when the chain throws, so the holder is cleared on every
        // path.
        SessionHolder.removeSession();
    }
}
