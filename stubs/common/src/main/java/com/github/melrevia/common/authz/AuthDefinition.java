/*
 * Stand-in for the maker's common library, which can't be had: only the members that the parts call.
 */
package com.github.melrevia.common.authz;

import com.github.melrevia.common.authz.annotation.Logical;

/**
 * What an authorization check asks for: permissions, roles, or only an authenticated user.
 */
public class AuthDefinition {

    private String[] permissions;

    private String[] roles;

    private boolean authenticated;

    private Logical logical;

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public Logical getLogical() {
        return logical;
    }

    public void setLogical(Logical logical) {
        this.logical = logical;
    }
}
