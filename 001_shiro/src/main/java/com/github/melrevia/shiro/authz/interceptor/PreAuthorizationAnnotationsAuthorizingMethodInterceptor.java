/*
 * Builds the Spring AOP Alliance interceptor that checks RequiresAuthorize on intercepted methods.
 * It finds the annotation through Spring's annotation resolver.
 */
package com.github.melrevia.shiro.authz.interceptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.aop.AnnotationResolver;
import org.apache.shiro.authz.aop.AuthorizingAnnotationMethodInterceptor;
import org.apache.shiro.spring.aop.SpringAnnotationResolver;
import org.apache.shiro.spring.security.interceptor.AopAllianceAnnotationsAuthorizingMethodInterceptor;

public class PreAuthorizationAnnotationsAuthorizingMethodInterceptor extends
        AopAllianceAnnotationsAuthorizingMethodInterceptor {

    public PreAuthorizationAnnotationsAuthorizingMethodInterceptor() {
        List<AuthorizingAnnotationMethodInterceptor> interceptors = new ArrayList<>();
        // use a Spring-specific Annotation resolver
        AnnotationResolver resolver = new SpringAnnotationResolver();
        interceptors.add(new AuthorizationAnnotationMethodInterceptor(resolver));
        // Replaces the inherited interceptor list, so this instance checks only RequiresAuthorize.
        setMethodInterceptors(interceptors);
    }

}
