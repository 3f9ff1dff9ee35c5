/*
 * Stand-in for Google Play services' Scopes (Google Sign-In cannot sign in here): scope names.
 */
package com.google.android.gms.common;

public final class Scopes {

    public static final String PROFILE = "profile";
    public static final String EMAIL = "email";

    private Scopes() {
    }
}
