// Stand-in for the cloud template database the app reads (a hosted tree database that can't be had
// here): a small tree store held in memory, loaded once from a JSON data file, by default
// stubs/cloud/database.json (system property "bradator.cloud.data" names another). Sessions read
// nodes and run transactions on it; what a transaction writes stays for the life of the process.
package app.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudDatabase {

    private static CloudDatabase instance;

    private final File file;
    private Map<String, Object> root;
    private String loadError;

    private CloudDatabase(File file) {
        this.file = file;
    }

    public static synchronized CloudDatabase getInstance() {
        if (instance == null) {
            instance = new CloudDatabase(new File(System.getProperty("bradator.cloud.data",
                    "stubs/cloud/database.json")));
        }
        return instance;
    }

    /** A session at the root of the tree. */
    public CloudDatabaseSession getSession() {
        return new CloudDatabaseSession(this, new String[0]);
    }

    String getName() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The tree, loaded on first use; null (with loadError set) when the data file can't be read. */
    synchronized Map<String, Object> tree() {
        if (root == null && loadError == null) {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                root = toMap(new JSONObject(text));
            } catch (Exception e) {
                loadError = "cannot load " + file + ": " + e;
            }
        }
        return root;
    }

    synchronized String loadError() {
        return loadError;
    }

    /** The value at a path: a map for an inner node, a plain value for a leaf, null when absent. */
    synchronized Object get(String[] path) {
        Object node = tree();
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Sets the value at a path, making the inner nodes it needs; null removes it. */
    @SuppressWarnings("unchecked")
    synchronized void set(String[] path, Object value) {
        Map<String, Object> node = tree();
        if (path.length == 0) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) copy(value));
            return;
        }
        for (int i = 0; i < path.length - 1; i++) {
            Object next = node.get(path[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(path[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], copy(value));
        }
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            Map<String, Object> out = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) out.put(String.valueOf(i), copy(list.get(i)));
            return out;
        }
        return value;
    }

    /** JSON objects become maps and arrays maps keyed "0", "1", ...; JSON null is no value. */
    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> out = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object v = toValue(json.opt(key));
            if (v != null) out.put(key, v);
        }
        return out;
    }

    private static Object toValue(Object v) {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < a.length(); i++) {
                Object item = toValue(a.opt(i));
                if (item != null) out.put(String.valueOf(i), item);
            }
            return out;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
