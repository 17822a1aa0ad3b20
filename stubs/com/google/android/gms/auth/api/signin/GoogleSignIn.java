/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), a sign-in service that no
 * reachable registry serves. The device's account picker is not rebuilt: its result intent names
 * the chosen account in the extras "email" and "displayName". The ID token it gives,
 * "idtoken:<email>:<name>", is read by the Firebase Auth stand-in's GoogleAuthProvider.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Google Sign-In's status code for a picker closed without an account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The options of the client that opened the picker: the account answers what they ask. */
    private static GoogleSignInOptions requested = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        requested = options;
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null || email.isEmpty())
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        String name = data.getStringExtra("displayName");
        String idToken = requested.idTokenRequested ? "idtoken:" + email + ":" + (name == null ? "" : name) : null;
        return new Task<>(new GoogleSignInAccount(idToken), null);
    }
}
