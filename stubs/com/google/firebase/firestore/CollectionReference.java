/* Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path); }

    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }

    /** A new document with a random id. */
    public DocumentReference document() { return document(UUID.randomUUID().toString().replace("-", "")); }

    /**
     * The write is done before this returns, unlike Firestore, whose task completes later.
     */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference ref = document();
        Task<Void> write = ref.set(data);
        return new Task<>(ref, write.getException());
    }
}
