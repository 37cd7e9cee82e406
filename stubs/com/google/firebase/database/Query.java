// Stand-in for the Firebase client: queries on the in-memory database, for running under Robolectric.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final String path;
    private final String order;
    private final Object start, end;

    Query(FirebaseDatabase db, String path, String order, Object start, Object end) {
        this.db = db;
        this.path = path;
        this.order = order;
        this.start = start;
        this.end = end;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public Query orderByKey() {
        return new Query(db, path, "key", start, end);
    }

    public Query orderByValue() {
        return new Query(db, path, "value", start, end);
    }

    public Query startAt(String value) {
        return new Query(db, path, order, value, end);
    }

    public Query startAt(double value) {
        return new Query(db, path, order, value, end);
    }

    public Query endAt(String value) {
        return new Query(db, path, order, start, value);
    }

    public Query equalTo(String value) {
        return new Query(db, path, order, value, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false);
    }

    // The data this query sees in the tree: its children in query order, bounds inclusive.
    Object result(Object root) {
        Object node = FirebaseDatabase.at(root, path);
        if (order == null || !(node instanceof Map)) return node;
        // With orderByKey this stub does not sort: the children keep the stored map's iteration
        // order and are only filtered by the bounds, whereas Firebase returns the results of
        // orderByKey in key order.
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (order.equals("value")) {
            children.sort(new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(a.getValue(), b.getValue());
                    return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
                }
            });
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            if (start != null && compareTo(e, start) < 0) continue;
            if (end != null && compareTo(e, end) > 0) continue;
            out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private int compareTo(Map.Entry<String, Object> e, Object bound) {
        if (order.equals("key")) return FirebaseDatabase.KEYS.compare(e.getKey(), String.valueOf(bound));
        return compareValues(e.getValue(), bound);
    }

    // null < false < true < numbers < strings < maps
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
