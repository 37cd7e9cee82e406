// Stand-in for the Firebase client: a fixed copy of data from the in-memory database, for running under Robolectric.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node; // never changed: writes build a new tree

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.at(node, path));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Object getValue() {
        return FirebaseDatabase.plain(node);
    }

    /**
     * Reads only public fields through Jackson, and a missing List field comes back empty; the
     * real client also uses getters and setters.
     */
    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(node, valueType);
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
