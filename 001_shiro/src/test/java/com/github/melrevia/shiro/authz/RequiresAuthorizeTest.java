/*
 * Unit tests for AuthorizationAnnotationHandler and PreAuthorizationAttributeSourceAdvisor. A
 * Mockito Subject is bound to Shiro's ThreadContext before each test, so the handler works against
 * the mock. The tests verify which Subject calls are made, not real access decisions.
 */
package com.github.melrevia.shiro.authz;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.github.melrevia.common.authz.AuthDefinition;
import com.github.melrevia.common.authz.annotation.Logical;
import com.github.melrevia.common.authz.annotation.RequiresAuthorize;
import com.github.melrevia.shiro.authz.handler.AuthorizationAnnotationHandler;
import com.github.melrevia.shiro.authz.interceptor.PreAuthorizationAttributeSourceAdvisor;

import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules behind @RequiresAuthorize: which check runs, how AND and OR join, and which methods
 * the advisor takes.
 */
class RequiresAuthorizeTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own handler.
     */
    private final AuthorizationAnnotationHandler handler = new AuthorizationAnnotationHandler();

    private Subject subject;

    @BeforeEach
    void bindSubject() {
        // A fresh mock per test keeps verify counts from carrying over between tests.
        subject = mock(Subject.class);
        ThreadContext.bind(subject);
    }

    @AfterEach
    void unbindSubject() {
        // Unbinding keeps the mock from leaking into later tests that run on the same thread.
        ThreadContext.unbindSubject();
    }

    /**
     * Helper that fills an AuthDefinition; the tests pass null arrays as well as empty ones.
     */
    private static AuthDefinition definition(String[] permissions, String[] roles, boolean authenticated, Logical logical) {
        AuthDefinition definition = new AuthDefinition();
        definition.setPermissions(permissions);
        definition.setRoles(roles);
        definition.setAuthenticated(authenticated);
        definition.setLogical(logical);
        return definition;
    }

    @Test
    void permissionsWinOverRolesAndRolesOverAuthentication() {
        // Permissions are present, so only checkPermission("a") runs and role "b" is never
        // checked.
        handler.checkAuthorization(definition(new String[]{"a"}, new String[]{"b"}, true, Logical.AND));
        verify(subject).checkPermission("a");
        verify(subject, never()).checkRole(anyString());

        // With no permissions the handler falls to roles. Because getPrincipal is never called,
        // the authentication check is not reached.
        handler.checkAuthorization(definition(new String[0], new String[]{"b"}, true, Logical.AND));
        verify(subject).checkRole("b");
        verify(subject, never()).getPrincipal();

        // With neither permissions nor roles, authenticated=true applies. The mock's default
        // answers (false and null) make the subject look unauthenticated.
        assertThatThrownBy(() -> handler.checkAuthorization(definition(new String[0], new String[0], true, Logical.AND)))
                .isInstanceOf(UnauthenticatedException.class);
    }

    @Test
    void andNeedsEveryPermissionWhileOrNeedsOne() {
        String[] permissions = {"a", "b"};
        // Under AND the whole array goes to checkPermissions in a single call.
        handler.checkAuthorization(definition(permissions, null, false, Logical.AND));
        verify(subject).checkPermissions(permissions);

        // Under OR one permitted entry, here "b", is enough, and checkPermission is never called.
        when(subject.isPermitted("b")).thenReturn(true);
        handler.checkAuthorization(definition(permissions, null, false, Logical.OR));
        verify(subject, never()).checkPermission(anyString());

        // With nothing permitted, OR ends with checkPermission on the first entry "a". Its
        // UnauthorizedException reaches the caller.
        when(subject.isPermitted("b")).thenReturn(false);
        doThrow(new UnauthorizedException()).when(subject).checkPermission("a");
        assertThatThrownBy(() -> handler.checkAuthorization(definition(permissions, null, false, Logical.OR)))
                .isInstanceOf(UnauthorizedException.class);
    }

    @Test
    void orOverRolesFailsOnTheFirstRoleWhenNoneIsHeld() {
        // Roles follow the same OR rule. Verifying hasRole("b") shows every role is asked before
        // checkRole fails on the first one.
        doThrow(new UnauthorizedException()).when(subject).checkRole("a");
        assertThatThrownBy(() -> handler.checkAuthorization(definition(null, new String[]{"a", "b"}, false, Logical.OR)))
                .isInstanceOf(UnauthorizedException.class);
        verify(subject).hasRole("b");
    }

    /**
     * Annotated on the type only; anyMethod itself carries no annotation.
     */
    @RequiresAuthorize(roles = "admin")
    static class AnnotatedType {
        public void anyMethod() {
        }
    }

    static class PlainType {
        public void anyMethod() {
        }
    }

    @Test
    void advisorTakesMethodsOfAnnotatedClassesOnly() throws Exception {
        PreAuthorizationAttributeSourceAdvisor advisor = new PreAuthorizationAttributeSourceAdvisor();
        // Matches through the class branch of matches: getMethod finds anyMethod on the target
        // class, and the class carries the annotation.
        assertThat(advisor.matches(AnnotatedType.class.getMethod("anyMethod"), AnnotatedType.class)).isTrue();
        // Neither the method nor the class is annotated, so matches returns false.
        assertThat(advisor.matches(PlainType.class.getMethod("anyMethod"), PlainType.class)).isFalse();
    }
}
