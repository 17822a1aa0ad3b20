/* Stand-in for Cloud Firestore's QueryDocumentSnapshot (see FirebaseFirestore): a document in a query's result. */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) { super(id, data); }
}
