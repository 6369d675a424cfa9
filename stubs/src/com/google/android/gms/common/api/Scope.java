/*
 * Stand-in for Google Play services' Scope (sign-in service; not rebuilt, see README).
 */
package com.google.android.gms.common.api;

public class Scope {
    /**
     * Ignores the URI, unlike Play services' Scope, which keeps it.
     */
    public Scope(String uri) {
    }
}
