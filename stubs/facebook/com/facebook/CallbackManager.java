/*
 * Stand-in for Facebook Login's CallbackManager (Facebook Login cannot sign in here): hands the
 * result of the sign-in screen to the callback LoginManager registered for it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
