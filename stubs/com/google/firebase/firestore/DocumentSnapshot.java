/* Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore). */
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    /** data is null when the document does not exist. */
    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }

    public boolean exists() { return data != null; }

    public Object get(String field) { return data == null ? null : data.get(field); }

    /**
     * A field of another type gives null here and in getLong and getDate, where Firestore throws.
     */
    public String getString(String field) {
        Object v = get(field);
        return v instanceof String ? (String) v : null;
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Date ? (Date) v : null;
    }
}
