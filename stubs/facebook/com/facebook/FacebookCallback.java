/*
 * Stand-in for Facebook Login's FacebookCallback (Facebook Login cannot sign in here): told how the
 * sign-in screen ended.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
