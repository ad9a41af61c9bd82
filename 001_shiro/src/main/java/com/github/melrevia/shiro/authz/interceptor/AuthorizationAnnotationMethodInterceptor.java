/*
 * Connects the RequiresAuthorize handler to Shiro's method interception. Each constructor wraps a
 * new AuthorizationAnnotationHandler, and the second one also uses the given resolver to find the
 * annotation on the invoked method.
 */
package com.github.melrevia.shiro.authz.interceptor;

import com.github.melrevia.shiro.authz.handler.AuthorizationAnnotationHandler;

import org.apache.shiro.aop.AnnotationResolver;
import org.apache.shiro.authz.aop.AuthorizingAnnotationMethodInterceptor;

public class AuthorizationAnnotationMethodInterceptor extends AuthorizingAnnotationMethodInterceptor {

    public AuthorizationAnnotationMethodInterceptor() {
        super(new AuthorizationAnnotationHandler());
    }

    public AuthorizationAnnotationMethodInterceptor(AnnotationResolver resolver) {
        super(new AuthorizationAnnotationHandler(), resolver);
    }

}
