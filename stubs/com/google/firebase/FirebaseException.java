/* Stand-in for Firebase's FirebaseException: a failure whose message carries the service's error code. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
