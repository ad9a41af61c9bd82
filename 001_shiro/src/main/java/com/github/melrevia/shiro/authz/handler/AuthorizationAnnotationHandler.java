/*
 * Enforces RequiresAuthorize on an intercepted method call against Shiro's current Subject.
 * assertAuthorized copies the annotation's attributes into an AuthDefinition and passes it to
 * checkAuthorization. checkAuthorization is public, so a definition built elsewhere can be checked
 * by the same rules. At most one kind of check runs per definition. A failed check surfaces as an
 * exception thrown by the Subject's check methods or by checkAuthenticated.
 */
package com.github.melrevia.shiro.authz.handler;

import com.github.melrevia.common.authz.AuthDefinition;
import com.github.melrevia.common.authz.annotation.Logical;
import com.github.melrevia.common.authz.annotation.RequiresAuthorize;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.aop.AuthorizingAnnotationHandler;
import org.apache.shiro.subject.Subject;

public class AuthorizationAnnotationHandler extends AuthorizingAnnotationHandler {

    public AuthorizationAnnotationHandler() {
        // Registers RequiresAuthorize as the annotation type the base handler matches.
        super(RequiresAuthorize.class);
    }

    @Override
    public void assertAuthorized(Annotation ann) throws AuthorizationException {
        // An annotation of any other type is let through without a check.
        if (!(ann instanceof RequiresAuthorize)) {
            return;
        }
        RequiresAuthorize raAnnotation = (RequiresAuthorize) ann;
        AuthDefinition authDefinition = new AuthDefinition();
        authDefinition.setPermissions(raAnnotation.permissions());
        authDefinition.setRoles(raAnnotation.roles());
        authDefinition.setAuthenticated(raAnnotation.isAuthenticated());
        authDefinition.setLogical(raAnnotation.logical());
        checkAuthorization(authDefinition);
    }

    /**
     * Precedence is permissions, then roles, then isAuthenticated. For example, permissions
     * {"user:view"} with roles {"admin"} checks only the permission and ignores the role. With
     * both arrays empty and isAuthenticated false, nothing is checked and the call proceeds.
     */
    public void checkAuthorization(AuthDefinition authDefinition) {
        if (ArrayUtils.isNotEmpty(authDefinition.getPermissions())) {
            checkPermissions(authDefinition);
        } else if (ArrayUtils.isNotEmpty(authDefinition.getRoles())) {
            checkRoles(authDefinition);
        } else if (authDefinition.isAuthenticated()) {
            checkAuthenticated();
        }
    }

    private void checkPermissions(AuthDefinition authDefinition) {
        String[] perms = authDefinition.getPermissions();
        Subject subject = getSubject();
        // A single entry is checked directly, whatever the logical value is.
        if (perms.length == 1) {
            subject.checkPermission(perms[0]);
            return;
        }
        // AND: the Subject throws as soon as any listed permission is missing.
        if (Logical.AND.equals(authDefinition.getLogical())) {
            subject.checkPermissions(perms);
            return;
        }
        if (Logical.OR.equals(authDefinition.getLogical())) {
            // Avoid processing exceptions unnecessarily - "delay" throwing the exception by calling
            // isPermitted first
            boolean hasAtLeastOnePermission = false;
            for (String permission : perms) {
                if (subject.isPermitted(permission)) {
                    hasAtLeastOnePermission = true;
                    break;
                }
            }
            // Cause the exception if none of the permissions match, note that the exception message will be
            // a bit misleading
            if (!hasAtLeastOnePermission) {
                subject.checkPermission(perms[0]);
            }
            return;
        }
    }

    /**
     * Works like checkPermissions. Shiro's checkRoles takes a Collection, hence the Arrays.asList.
     */
    private void checkRoles(AuthDefinition authDefinition) {
        String[] roles = authDefinition.getRoles();
        Subject subject = getSubject();
        if (roles.length == 1) {
            subject.checkRole(roles[0]);
            return;
        }
        if (Logical.AND.equals(authDefinition.getLogical())) {
            subject.checkRoles(Arrays.asList(roles));
            return;
        }
        if (Logical.OR.equals(authDefinition.getLogical())) {
            // Avoid processing exceptions unnecessarily - "delay" throwing the exception by calling
            // hasRole first
            boolean hasAtLeastOneRole = false;
            for (String role : roles) {
                if (subject.hasRole(role)) {
                    hasAtLeastOneRole = true;
                    break;
                }
            }
            // Cause the exception if none of the role match, note that the exception message will be
            // a bit misleading
            if (!hasAtLeastOneRole) {
                subject.checkRole(roles[0]);
            }
            return;
        }
    }

    private void checkAuthenticated() {
        // Remembered subjects also carry a principal, so a remembered login passes this check as
        // well as a fresh authentication.
        if (Objects.isNull(getSubject().getPrincipal())) {
            throw new UnauthenticatedException("Attempting to perform a user-only operation.  The "
                    + "current Subject is not a user (they haven't been authenticated or remembered from"
                    + " a previous login).  Access denied.");
        }
    }

}
