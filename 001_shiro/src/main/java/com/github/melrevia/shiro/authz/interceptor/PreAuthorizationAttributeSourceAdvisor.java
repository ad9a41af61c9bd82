package com.github.melrevia.shiro.authz.interceptor;

import com.github.melrevia.common.authz.annotation.RequiresAuthorize;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Advisor that applies {@link PreAuthorizationAnnotationsAuthorizingMethodInterceptor} to methods
 * that carry {@link RequiresAuthorize}, on the method or on its class.
 */
public class PreAuthorizationAttributeSourceAdvisor extends AuthorizationAttributeSourceAdvisor {

    /**
     * Every method this advisor matches runs through the pre-authorization interceptor; the advice
     * is set once and shared by all of them.
     */
    public PreAuthorizationAttributeSourceAdvisor() {
        setAdvice(new PreAuthorizationAnnotationsAuthorizingMethodInterceptor());
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean matches(Method method, Class targetClass) {
        // hasAnnotation also finds @RequiresAuthorize when it is meta-present, so a composed
        // annotation on the method matches too.
        if (isAnnotationPresent(method)) {
            return true;
        }
        // The method may be an interface method: look it up on the target class as well.
        if (targetClass != null) {
            try {
                Method targetMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
                // The class-level annotation is only looked at here, so a null targetClass or a
                // non-public method returns false even on an annotated class.
                return isAnnotationPresent(targetMethod) || isAnnotationPresent(targetClass);
            } catch (NoSuchMethodException ignored) {
                // not a public method of the target class
            }
        }
        return false;
    }

    private boolean isAnnotationPresent(AnnotatedElement element) {
        return AnnotatedElementUtils.hasAnnotation(element, RequiresAuthorize.class);
    }
}
