/*
 * Stand-in for the maker's common library, which can't be had: only the members that the parts call.
 */
package com.github.melrevia.common.authz.annotation;

/**
 * How several permissions or roles are joined: all of them, or any one.
 */
public enum Logical {
    AND, OR
}
