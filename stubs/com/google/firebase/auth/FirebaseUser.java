/* Stand-in for Firebase Auth's FirebaseUser (see FirebaseAuth): the signed-in account. */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String phoneNumber;

    FirebaseUser(String uid, String displayName, String phoneNumber) {
        this.uid = uid;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() { return uid; }

    public String getDisplayName() { return displayName; }

    public String getPhoneNumber() { return phoneNumber; }

    /** Accounts here carry no profile photo. */
    public Uri getPhotoUrl() { return null; }
}
