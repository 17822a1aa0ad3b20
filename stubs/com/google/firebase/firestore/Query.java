/* Stand-in for Cloud Firestore's Query (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters;
    private Comparator<Map<String, Object>> order;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
        filters = new ArrayList<>();
    }

    private Query(Query base) {
        db = base.db;
        path = base.path;
        filters = new ArrayList<>(base.filters);
        order = base.order;
        limit = base.limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = new Query(this);
        q.filters.add(d -> Objects.equals(d.get(field), value));
        return q;
    }

    public Query whereArrayContains(String field, Object value) {
        Query q = new Query(this);
        q.filters.add(d -> d.get(field) instanceof List && ((List<?>) d.get(field)).contains(value));
        return q;
    }

    /** Documents without the field are left out, as the server does. */
    @SuppressWarnings("unchecked")
    public Query orderBy(String field, Direction direction) {
        Query q = new Query(this);
        q.filters.add(d -> d.get(field) != null);
        // Mixed value types throw ClassCastException here, unlike Firestore, which orders them by
        // type.
        Comparator<Map<String, Object>> byField = Comparator.comparing(d -> (Comparable<Object>) d.get(field));
        q.order = direction == Direction.DESCENDING ? byField.reversed() : byField;
        return q;
    }

    public Query limit(long limit) {
        Query q = new Query(this);
        // A limit of zero or less gives no documents, unlike Firestore, which throws
        // IllegalArgumentException.
        q.limit = limit;
        return q;
    }

    public Task<QuerySnapshot> get() { return new Task<>(new QuerySnapshot(results(), null), null); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // The listener runs within this call and each write, unlike Firestore, which delivers
        // snapshots asynchronously.
        return db.listen(this::results, (before, now) -> listener.onEvent(new QuerySnapshot(now, before), null));
    }

    /** The matching documents of this collection by id, in the query's order. */
    private LinkedHashMap<String, Map<String, Object>> results() {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> e : db.documents.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            if (e.getKey().indexOf('/', prefix.length()) >= 0) continue;
            if (filters.stream().allMatch(f -> f.test(e.getValue()))) found.add(e);
        }
        if (order != null) found.sort(Map.Entry.comparingByValue(order));
        LinkedHashMap<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : found) {
            if (out.size() >= limit) break;
            out.put(e.getKey().substring(prefix.length()), e.getValue());
        }
        return out;
    }
}
