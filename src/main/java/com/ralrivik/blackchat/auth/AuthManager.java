/*
 * Signs users in with Firebase by phone, Google or email, and after every successful sign-in makes
 * sure a Firestore "users" document exists for that uid. Every flow ends in ensureUserDoc, which
 * either copies the stored display name and invite code into Prefs or creates the document,
 * recording an inviter found from a pending invite code. Invite codes are six characters derived
 * from the uid, so the same uid always yields the same code. The pending code is shared state that
 * setInviteCodeAttempt fills and the next ensureUserDoc call consumes, and errors reach callbacks
 * as short readable text from friendly.
 */
package com.ralrivik.blackchat.auth;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrivik.blackchat.util.Prefs;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Wraps Firebase Auth flows: phone (with auto-verify + code entry), Google, email register/login.
 */
public final class AuthManager {

    /**
     * Both handles are fetched when the singleton is constructed, so a Firebase setup failure
     * surfaces as an exception from get, which safeGet catches.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * A successful flow calls ok exactly once, and err receives text already passed through
     * friendly; onInviteCodeInvalid, when it fires, always comes just before ok.
     */
    public interface AuthCb {
        void ok();
        void err(String message);
        default void onInviteCodeInvalid() {} // no-op by default
    }

    /**
     * After startPhone, either onCodeSent arrives and the caller must finish with verifyPhoneCode,
     * or onAutoVerified arrives with the user already signed in and the user document ensured.
     */
    public interface PhoneCodeCb {
        void onCodeSent(@NonNull String verificationId);
        void onAutoVerified();
        void onError(@NonNull String message);
    }

    public interface InviteUidCb { void done(String inviterUid); }
    /**
     * Holds the normalized code until ensureUserDoc captures and clears it, so one attempt applies
     * to at most one sign-in.
     */
    private String pendingInviteCode = "";

    // Resolves a raw invite code to an inviter UID; null if unknown or on failure.
    public void resolveInviteCode(String raw, InviteUidCb cb) {
        // Any synchronous throw while building the query is reported as a null inviter, so the
        // callback always receives an answer.
        try { resolveInviter(raw, cb::done); }
        catch (Throwable t) { Log.w("BlackChat", "resolveInviteCode failed", t); cb.done(null); }
    }
    /**
     * Must be called before the sign-in flow reaches ensureUserDoc, which is the only reader; null
     * becomes empty, which means no attempt.
     */
    public void setInviteCodeAttempt(String raw) { pendingInviteCode = raw == null ? "" : raw.trim().toUpperCase(); }

    public static String inviteCodeFor(String uid) {
        // The hash is taken as an unsigned 32-bit value, its high half is folded into the low
        // half, and the result is mixed with the uid length; the product stays below 2^37, so the
        // long cannot overflow.
        long h = uid.hashCode() & 0xffffffffL; h ^= h >>> 16;
        h = h * 31 + uid.length();
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no 0/O/1/I
        StringBuilder sb = new StringBuilder(6);
        // Each step takes h as a base-32 digit into the 32-letter alphabet; for example, with h =
        // 100 the first index is 100 % 32 = 4 ('E'), h becomes 3, and the next index is 3 ('D').
        for (int i = 0; i < 6; i++) { sb.append(alphabet.charAt((int) (h % alphabet.length()))); h /= alphabet.length();
            // Once h runs out of digits before six characters are produced, it is reseeded from
            // the uid hash plus a step-dependent offset, masked back to 32 bits, so the remaining
            // characters still depend on the uid.
            if (h == 0) h = ((uid.hashCode() & 0xffffffffL) + (i + 1) * 2654435761L) & 0xffffffffL; }
        return sb.toString();
    }

    private void resolveInviter(String raw, InviterCb cb) {
        // A null or empty code answers null at once without a query.
        if (raw == null || raw.isEmpty()) { cb.done(null); return; }
        // Matches the stored uppercase code exactly and takes the first matching user's document
        // id as the inviter uid; no match and query failure both answer null.
        db.collection("users").whereEqualTo("inviteCode", raw.toUpperCase()).limit(1L).get()
                .addOnSuccessListener(snap -> { if (!snap.isEmpty()) cb.done(snap.getDocuments().get(0).getId()); else cb.done(null); })
                .addOnFailureListener(e -> cb.done(null));
    }
    private interface InviterCb { void done(String uid); }

    private static AuthManager instance;

    private AuthManager() {}

    /**
     * Synchronized so concurrent first calls cannot construct two instances.
     */
    public static synchronized AuthManager get() {
        if (instance == null) instance = new AuthManager();
        return instance;
    }

    /** Best-effort version that returns null if Firebase initialization fails. */
    public static AuthManager safeGet() { try { return get(); } catch (Throwable t) { Log.w("BlackChat", "Firebase init failed", t); return null; } }
    /**
     * Answers false on any failure, including Firebase not being initialized.
     */
    public static boolean isSignedInSafe() { try { AuthManager a = safeGet(); return a != null && a.isSignedIn(); } catch (Throwable e) { return false; } }

    public boolean isSignedIn() {
        return auth.getCurrentUser() != null;
    }

    public String uid() {
        FirebaseUser u = auth.getCurrentUser();
        return u == null ? null : u.getUid();
    }

    public FirebaseUser currentUser() {
        return auth.getCurrentUser();
    }

    /** Starts phone verification. */
    public void startPhone(@NonNull String e164, @NonNull Activity activity, @NonNull PhoneCodeCb cb) {
        // The 60-second timeout bounds how long Firebase waits to verify the number automatically
        // before the user must enter the SMS code.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(e164)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                        // Auto-verification goes through the shared sign-in path, so the user
                        // document is ensured, without a name hint, before onAutoVerified fires.
                        signInWithCredential(activity, credential, null, new AuthCb() {
                            @Override public void ok() { cb.onAutoVerified(); }
                            @Override public void err(String m) { cb.onError(m); }
                        });
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        cb.onError(friendly(e));
                    }

                    @Override
                    public void onCodeSent(@NonNull String verificationId,
                                           @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        cb.onCodeSent(verificationId);
                    }
                })
                .build();
        try {
            // Setup errors thrown synchronously are routed to onError instead of propagating to
            // the caller.
            PhoneAuthProvider.verifyPhoneNumber(options);
        } catch (Exception e) {
            cb.onError(friendly(e));
        }
    }

    public void verifyPhoneCode(@NonNull Activity activity, @NonNull String verificationId,
                                @NonNull String code, @NonNull String displayName,
                                @NonNull AuthCb cb) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        // The credential sign-in runs ensureUserDoc with the typed name, so a new user document
        // gets it, and reports to cb, the invite-code notice included.
        signInWithCredential(activity, credential, displayName, cb);
    }

    public void signInWithGoogle(@NonNull Activity activity, @NonNull String idToken, @NonNull AuthCb cb) {
        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        signInWithCredential(activity, credential, null, cb);
    }

    public void registerEmail(@NonNull Activity activity, @NonNull String name, @NonNull String email,
                              @NonNull String password, @NonNull AuthCb cb) {
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, task -> {
                    // Registration passes the typed name and email as hints for a new user
                    // document.
                    if (task.isSuccessful()) ensureUserDoc(activity, name, email, cb);
                    else cb.err(friendly(task.getException()));
                });
    }

    public void loginEmail(@NonNull Activity activity, @NonNull String email,
                           @NonNull String password, @NonNull AuthCb cb) {
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) ensureUserDoc(activity, null, email, cb);
                    else cb.err(friendly(task.getException()));
                });
    }

    private void signInWithCredential(@NonNull Activity activity, @NonNull AuthCredential credential,
                                      @Nullable String nameHint, @NonNull AuthCb cb) {
        try {
            auth.signInWithCredential(credential)
                    .addOnCompleteListener(activity, task -> {
                        // Listeners are tied to the activity, so callbacks are dropped once it
                        // stops.
                        if (task.isSuccessful()) ensureUserDoc(activity, nameHint, null, cb);
                        else cb.err(friendly(task.getException()));
                    });
        } catch (Exception e) {
            cb.err(friendly(e));
        }
    }

    public void ensureUserDoc(@NonNull Activity activity, @Nullable String nameHint,
                              @Nullable String emailHint, @NonNull AuthCb cb) {
        FirebaseUser u = auth.getCurrentUser();
        if (u == null) { cb.err("Sign-in failed. Please try again."); return; }
        final String uid = u.getUid();
        // The code is captured and cleared before the asynchronous read, so a retry or a later
        // sign-in cannot reuse the same attempt.
        final String attempt = pendingInviteCode;
        pendingInviteCode = "";
        db.collection("users").document(uid).get().addOnSuccessListener(doc -> {
            if (doc.exists()) {
                String dn = doc.getString("displayName");
                Prefs.setMyDisplayName(activity, dn != null ? dn : "");
                String ic = doc.getString("inviteCode");
                // Older documents without a code get one backfilled; the update is not awaited
                // before ok.
                if (ic == null || ic.isEmpty()) { ic = inviteCodeFor(uid); db.collection("users").document(uid).update("inviteCode", ic); }
                Prefs.setMyInviteCode(activity, ic);
                cb.ok(); return;
            }
            resolveInviter(attempt, inviterUid -> {
                String displayName = nameHint;
                if (displayName == null || displayName.isEmpty()) {
                    // Name falls back in order: the Firebase profile name, the phone number, the
                    // part of the email before '@', then "User".
                    if (u.getDisplayName() != null) displayName = u.getDisplayName();
                    else if (u.getPhoneNumber() != null) displayName = u.getPhoneNumber();
                    else if (emailHint != null) displayName = emailHint.split("@")[0];
                    else displayName = "User";
                }
                final String chosenName = displayName;
                Map<String, Object> data = new HashMap<>();
                data.put("displayName", displayName);
                data.put("phone", u.getPhoneNumber() != null ? u.getPhoneNumber() : "");
                data.put("photoUrl", u.getPhotoUrl() != null ? u.getPhotoUrl().toString() : "");
                data.put("blockedIds", new ArrayList<String>());
                data.put("inviteCode", inviteCodeFor(uid));
                if (inviterUid != null) data.put("invitedBy", inviterUid);
                db.collection("users").document(uid).set(data)
                        .addOnSuccessListener(v -> {
                            Prefs.setMyDisplayName(activity, chosenName);
                            Prefs.setMyInviteCode(activity, (String) data.get("inviteCode"));
                            // An attempt that was entered but matched no user triggers
                            // onInviteCodeInvalid; the account is still created without invitedBy.
                            if (attempt != null && !attempt.isEmpty() && inviterUid == null) cb.onInviteCodeInvalid();
                            cb.ok();
                        })
                        .addOnFailureListener(e -> cb.err(friendly(e)));
            });
        }).addOnFailureListener(e -> cb.err(friendly(e)));
    }

    public void signOut() {
        auth.signOut();
    }

    private static String friendly(Exception e) {
        if (e == null) return "Something went wrong. Please try again.";
        String m = e.getMessage();
        if (m == null) return "Something went wrong. Please try again.";
        // Checks run in order, so a message matching several patterns gets the first one; for
        // example, one containing both "too-many-requests" and "network" yields the
        // too-many-attempts text.
        if (m.contains("ERROR_INVALID_VERIFICATION_CODE") || m.contains("invalid-verification-code"))
            return "That code is wrong. Check the SMS and try again.";
        if (m.contains("ERROR_TOO_MANY_REQUESTS") || m.contains("too-many-requests"))
            return "Too many attempts. Wait a while and try again.";
        if (m.contains("ERROR_INVALID_PHONE_NUMBER") || m.contains("invalid-phone-number"))
            return "That phone number doesn't look valid.";
        if (m.contains("ERROR_EMAIL_ALREADY_IN_USE") || m.contains("email-already-in-use"))
            return "That email is already registered. Try logging in instead.";
        if (m.contains("ERROR_WRONG_PASSWORD") || m.contains("wrong-password")
                || m.contains("INVALID_LOGIN_CREDENTIALS") || m.contains("invalid-credential"))
            return "Wrong email or password.";
        if (m.contains("ERROR_WEAK_PASSWORD") || m.contains("weak-password"))
            return "Password is too weak — use at least 6 characters.";
        if (m.contains("network") || m.contains("NETWORK"))
            return "No internet connection. Check your data and try again.";
        // Unrecognized messages are shown as-is, capped at 140 characters, so a 200-character
        // message keeps only its first 140.
        return m.length() > 140 ? m.substring(0, 140) : m;
    }
}
