/*
 * Stand-in for Google Sign-In's GoogleSignInOptions (Google Sign-In cannot sign in here): the
 * scopes a sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    final ArrayList<String> scopes;

    private GoogleSignInOptions(ArrayList<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {

        private final ArrayList<String> scopes = new ArrayList<>();

        /**
         * Private here, unlike the library's public no-argument Builder, so new options start only
         * from DEFAULT_SIGN_IN or a copy of other options.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            add(scope.getScopeUri());
            for (Scope other : scopes) {
                add(other.getScopeUri());
            }
            return this;
        }

        public Builder requestEmail() {
            add(Scopes.EMAIL);
            return this;
        }

        public Builder requestProfile() {
            add(Scopes.PROFILE);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes));
        }

        private void add(String scope) {
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
    }
}
