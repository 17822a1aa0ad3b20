/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (see FirebaseAuth). It reads the ID token that
 * the Google Sign-In stand-in issues, "idtoken:<email>:<name>", so the same Google account always
 * signs in the same user.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split(":", 3);
        if (parts.length < 3 || !parts[0].equals("idtoken"))
            return new AuthCredential(null, null, null, "ERROR_INVALID_CREDENTIAL: The supplied auth credential is malformed.");
        return new AuthCredential("google:" + parts[1].toLowerCase(), parts[2].isEmpty() ? null : parts[2], null, null);
    }
}
