/*
 * Stand-in for the Facebook SDK's FacebookException (Facebook Login cannot sign in here): a sign-in
 * that failed.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
