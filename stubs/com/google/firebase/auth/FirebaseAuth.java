/*
 * Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth), a sign-in service that no
 * reachable registry serves. It keeps the accounts in memory for the running app: email accounts
 * with their passwords, phone numbers and Google accounts, each under a uid of its own.
 * Sign-in answers with the signed-in FirebaseUser (the real service wraps it in an AuthResult).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Accounts by sign-in key: "email:<address>", "phone:<number>" or "google:<address>". */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void signOut() { currentUser = null; }

    public Task<FirebaseUser> createUserWithEmailAndPassword(String email, String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return refuse("ERROR_INVALID_EMAIL: The email address is badly formatted.");
        if (password.length() < 6)
            return refuse("ERROR_WEAK_PASSWORD: The password must be 6 characters long or more.");
        String key = "email:" + email.toLowerCase();
        if (accounts.containsKey(key))
            return refuse("ERROR_EMAIL_ALREADY_IN_USE: The email address is already in use by another account.");
        passwords.put(key, password);
        return signIn(key, null, null);
    }

    public Task<FirebaseUser> signInWithEmailAndPassword(String email, String password) {
        String key = "email:" + email.toLowerCase();
        if (!password.equals(passwords.get(key)))
            return refuse("ERROR_WRONG_PASSWORD: The password is invalid or the user does not have a password.");
        return signIn(key, null, null);
    }

    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        if (credential.key == null) return refuse(credential.refusal);
        return signIn(credential.key, credential.displayName, credential.phoneNumber);
    }

    boolean hasAccount(String key) { return accounts.containsKey(key); }

    /** Signs in the account under key, making it with a new uid the first time. */
    private Task<FirebaseUser> signIn(String key, String displayName, String phoneNumber) {
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), displayName, phoneNumber);
            accounts.put(key, user);
        }
        currentUser = user;
        return new Task<>(user, null);
    }

    private static Task<FirebaseUser> refuse(String message) {
        return new Task<>(null, new FirebaseException(message));
    }
}
