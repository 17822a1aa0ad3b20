/* Stand-in for Firebase Auth's PhoneAuthCredential (see PhoneAuthProvider): a verified number, or none. */
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String phoneNumber) {
        super(phoneNumber == null ? null : "phone:" + phoneNumber, null, phoneNumber,
                "ERROR_INVALID_VERIFICATION_CODE: The SMS verification code is invalid.");
    }
}
