/*
 * Stand-in for Google Play services' Scopes (sign-in service; not rebuilt, see README).
 */
package com.google.android.gms.common;

public final class Scopes {
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
