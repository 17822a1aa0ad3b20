/* Stand-in for Cloud Firestore's EventListener (see FirebaseFirestore); the store here never fails a listener. */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public interface EventListener<T> {
    void onEvent(T value, FirebaseException error);
}
