/* Stand-in for Cloud Firestore's FieldValue (see FirebaseFirestore): values that the write works out. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

public final class FieldValue {
    /** From the field's old value and the time of the write to its new value. */
    private final BiFunction<Object, Date, Object> transform;

    private FieldValue(BiFunction<Object, Date, Object> transform) { this.transform = transform; }

    public static FieldValue serverTimestamp() { return new FieldValue((old, now) -> now); }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue((old, now) -> {
            List<Object> out = listOf(old);
            for (Object e : elements) if (!out.contains(e)) out.add(e);
            return out;
        });
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue((old, now) -> {
            List<Object> out = listOf(old);
            out.removeAll(Arrays.asList(elements));
            return out;
        });
    }

    /** The value to store: a FieldValue worked out, a list copied, anything else as given. */
    static Object resolve(Object value, Object old, Date now) {
        if (value instanceof FieldValue) return ((FieldValue) value).transform.apply(old, now);
        return value instanceof List ? listOf(value) : value;
    }

    private static List<Object> listOf(Object value) {
        return value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
    }
}
