// Stand-in for the Firebase client: one in-memory database for the process, for running under Robolectric.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // Firebase key order: 32-bit integer keys first, numerically, then the rest as strings.
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    // Objects go in and out as their public fields only.
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // The tree: TreeMap (KEYS order) for inner nodes, String, Long, Double or Boolean for leaves.
    // A write builds new maps along its path, so a tree once handed to a snapshot never changes.
    private Object root;
    private final List<Listen> listens = new ArrayList<>();

    private static class Listen {
        Query query;
        ValueEventListener listener;
        Object last;
    }

    private FirebaseDatabase() {
        // Starts from the classpath resource /firebase-data.json when it is present, or else from
        // an empty tree; the real client starts from what its server holds.
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-data.json")) {
            if (in != null) root = normalize(MAPPER.readValue(in, Map.class));
        } catch (Exception e) {
            throw new RuntimeException("cannot read /firebase-data.json", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    // Nothing to do: there is no disk cache, the data lives in memory for the process.
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized void write(String path, Object value) {
        String[] keys = path.isEmpty() ? new String[0] : path.split("/");
        root = put(root, keys, 0, normalize(value));
        for (Listen l : listens) {
            Object now = l.query.result(root);
            if (!Objects.equals(now, l.last)) {
                l.last = now;
                answer(l.query, l.listener, now);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean keep) {
        Object now = query.result(root);
        if (keep) {
            Listen l = new Listen();
            l.query = query;
            l.listener = listener;
            l.last = now;
            listens.add(l);
        }
        answer(query, listener, now);
    }

    // Answers go to the main thread, as with the real client.
    private static void answer(Query query, final ValueEventListener listener, Object data) {
        final DataSnapshot snapshot = new DataSnapshot(query.getRef(), data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    static Object at(Object node, String path) {
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Turns a written value into tree form.
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (ServerValue.TIMESTAMP.equals(v)) return System.currentTimeMillis();
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Collection) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object o : (Collection<?>) v) map.put(String.valueOf(map.size()), o);
            v = map;
        }
        // Objects are read through their public fields only; the real client also reads public
        // getters.
        if (!(v instanceof Map)) v = MAPPER.convertValue(v, Map.class);
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) out.put(String.valueOf(e.getKey()), child);
        }
        return out.isEmpty() ? null : out;
    }

    // Tree form to plain Java: maps, and lists where the keys are exactly 0..n-1.
    static Object plain(Object node) {
        // Only keys exactly 0 to n-1 give a list here; the real client also gives a list, with
        // nulls in the gaps, when all keys are integers and the largest is under twice their
        // count.
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        Map<String, Object> out = new LinkedHashMap<>();
        boolean list = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            list = list && e.getKey().equals(String.valueOf(out.size()));
            out.put(e.getKey(), plain(e.getValue()));
        }
        return list ? new ArrayList<>(out.values()) : out;
    }

    static <T> T convert(Object node, Class<T> type) {
        Object v = plain(node);
        if (v instanceof Map) {
            // An empty list is not stored (as in Firebase); give the object's list fields one back.
            for (Field f : type.getFields()) {
                // The real client sets only the fields present in the data, so such fields keep
                // the class's own default there.
                if (List.class.isAssignableFrom(f.getType()) && !((Map<?, ?>) v).containsKey(f.getName())) {
                    ((Map<String, Object>) v).put(f.getName(), new ArrayList<>());
                }
            }
        }
        return v == null ? null : MAPPER.convertValue(v, type);
    }

    private static Integer asInt(String s) {
        try {
            int i = Integer.parseInt(s);
            return String.valueOf(i).equals(s) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
