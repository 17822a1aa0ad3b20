/*
 * Stand-in for Firebase Auth's AuthCredential (see FirebaseAuth): the account that a provider has
 * verified, or, when it verified none, the error that signing in with it answers.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String key;
    final String displayName;
    final String phoneNumber;
    final String refusal;

    AuthCredential(String key, String displayName, String phoneNumber, String refusal) {
        this.key = key;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.refusal = refusal;
    }
}
