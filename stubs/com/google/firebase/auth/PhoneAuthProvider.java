/*
 * Stand-in for Firebase Auth's PhoneAuthProvider (see FirebaseAuth). No SMS can be sent here: the
 * code is written to the log (tag "SMS") with the number. A number that has signed in before is
 * verified at once, as instant verification does on a device.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    /** Verification id -> { phone number, code }. */
    private static final Map<String, String[]> verifications = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String number = options.phoneNumber;
        if (number == null || !number.matches("\\+[1-9][0-9]{1,14}")) {
            options.callbacks.onVerificationFailed(new FirebaseException(
                    "ERROR_INVALID_PHONE_NUMBER: The format of the phone number provided is incorrect."));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        verifications.put(verificationId, new String[] { number, code });
        if (options.auth.hasAccount("phone:" + number)) {
            options.callbacks.onVerificationCompleted(getCredential(verificationId, code));
            return;
        }
        Log.i("SMS", "To " + number + ": your verification code is " + code);
        options.callbacks.onCodeSent(verificationId, new ForceResendingToken());
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        String[] sent = verifications.get(verificationId);
        return new PhoneAuthCredential(sent != null && sent[1].equals(smsCode) ? sent[0] : null);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {}
    }

    public static class ForceResendingToken {}
}
