/*
 * Stand-in for Google Play services' Api (sign-in service; not rebuilt, see README).
 */
package com.google.android.gms.common.api;

public class Api<O> {
}
