/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no reachable registry serves
 * and whose server can't be had here: an in-memory document store shared by the running app.
 * Documents live under their paths ("chats/<id>/messages/<id>"); a write replaces a document's
 * map and never changes one, so a snapshot keeps what it saw. Every call answers at once, and a
 * listener hears each write that changes its result.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Documents by path, in path order, so results without orderBy come in document id order. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private long lastWriteTime;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    /**
     * Sets the fields of the document at path: on a new map when replace is set, else over the
     * stored document, which must exist. serverTimestamp is the time of the write, one millisecond
     * past the last write at least, so writes keep their order.
     */
    Task<Void> write(String path, Map<String, Object> fields, boolean replace) {
        Map<String, Object> old = documents.get(path);
        if (!replace && old == null)
            return new Task<>(null, new FirebaseException("NOT_FOUND: No document to update: " + path));
        lastWriteTime = Math.max(System.currentTimeMillis(), lastWriteTime + 1);
        Date now = new Date(lastWriteTime);
        Map<String, Object> next = replace ? new HashMap<>() : new HashMap<>(old);
        for (Map.Entry<String, Object> f : fields.entrySet())
            next.put(f.getKey(), FieldValue.resolve(f.getValue(), next.get(f.getKey()), now));
        documents.put(path, next);
        for (Runnable l : listeners) if (listeners.contains(l)) l.run();
        return new Task<>(null, null);
    }

    /** Hands the current result to onChange now, and again after each write that changes it. */
    <R> ListenerRegistration listen(Supplier<R> current, BiConsumer<R, R> onChange) {
        Runnable refresh = new Runnable() {
            private boolean called;
            private R previous;

            @Override public void run() {
                R now = current.get();
                if (called && Objects.equals(now, previous)) return;
                R before = previous;
                called = true;
                previous = now;
                onChange.accept(before, now);
            }
        };
        listeners.add(refresh);
        refresh.run();
        return () -> listeners.remove(refresh);
    }
}
