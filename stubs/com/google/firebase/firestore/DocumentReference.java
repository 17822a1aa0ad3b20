/* Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String name) { return new CollectionReference(db, path + "/" + name); }

    public Task<DocumentSnapshot> get() { return new Task<>(new DocumentSnapshot(getId(), db.documents.get(path)), null); }

    /** Replaces the document. */
    public Task<Void> set(Map<String, Object> data) { return db.write(path, data, true); }

    /** Changes the given fields; fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> fields) { return db.write(path, fields, false); }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        // An odd count drops the last argument here, where Firestore throws
        // IllegalArgumentException for a field with no value.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(fields);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(() -> db.documents.get(path),
                (before, data) -> listener.onEvent(new DocumentSnapshot(getId(), data), null));
    }
}
