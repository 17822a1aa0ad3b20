/* Stand-in for Cloud Firestore's QuerySnapshot (see FirebaseFirestore). */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lacks size(), getMetadata() and getQuery(), which Firestore's QuerySnapshot has, so callers here
 * count results through getDocuments().size().
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents = new ArrayList<>();
    private final List<DocumentChange> changes = new ArrayList<>();

    /** previous is the result that the same listener had before, or null for a first result. */
    QuerySnapshot(Map<String, Map<String, Object>> result, Map<String, Map<String, Object>> previous) {
        for (Map.Entry<String, Map<String, Object>> e : result.entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(e.getKey(), e.getValue());
            documents.add(d);
            if (previous == null || !previous.containsKey(e.getKey()))
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            else if (!previous.get(e.getKey()).equals(e.getValue()))
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        }
        if (previous != null) {
            for (Map.Entry<String, Map<String, Object>> e : previous.entrySet())
                if (!result.containsKey(e.getKey()))
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                            new QueryDocumentSnapshot(e.getKey(), e.getValue())));
        }
    }

    @Override public Iterator<QueryDocumentSnapshot> iterator() { return documents.iterator(); }

    public boolean isEmpty() { return documents.isEmpty(); }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }

    public List<DocumentChange> getDocumentChanges() { return changes; }
}
