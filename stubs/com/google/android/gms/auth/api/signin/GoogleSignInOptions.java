/* Stand-in for Google Sign-In's GoogleSignInOptions (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean idTokenRequested;

    private GoogleSignInOptions(boolean idTokenRequested) { this.idTokenRequested = idTokenRequested; }

    public static class Builder {
        private boolean idTokenRequested;

        public Builder(GoogleSignInOptions options) { idTokenRequested = options.idTokenRequested; }

        /**
         * The client id is ignored here, unlike Google Sign-In, which stores it for the token it
         * requests.
         */
        public Builder requestIdToken(String serverClientId) { idTokenRequested = true; return this; }

        /** The picker's result always carries the email here. */
        public Builder requestEmail() { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(idTokenRequested); }
    }
}
