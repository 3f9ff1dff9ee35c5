/*
 * Stand-in for Facebook Login's LoginResult (Facebook Login cannot sign in here): the token of the
 * account a sign-in result named.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
