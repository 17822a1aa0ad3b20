/* Stand-in for Google Sign-In's GoogleSignInAccount (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) { this.idToken = idToken; }

    /** Null unless the client asked for an ID token. */
    public String getIdToken() { return idToken; }
}
