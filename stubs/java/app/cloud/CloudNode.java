// Stand-in for a node read from the cloud template database (a hosted tree database that can't be
// had here): a key and a copy of the value there, with its children in key order (numeric keys
// first, by number).
package app.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CloudNode {

    private final String key;
    private final Object value;

    CloudNode(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A map of the children for an inner node, the plain value for a leaf, null when absent. */
    public Object getValue() {
        return CloudDatabase.copy(value);
    }

    public Iterable<CloudNode> getChildren() {
        List<CloudNode> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new CloudNode(String.valueOf(e.getKey()), e.getValue()));
            }
            Collections.sort(children, ORDER);
        }
        return children;
    }

    private static final Comparator<CloudNode> ORDER = new Comparator<CloudNode>() {
        @Override
        public int compare(CloudNode a, CloudNode b) {
            Long x = number(a.key), y = number(b.key);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.key.compareTo(b.key);
        }
    };

    private static Long number(String key) {
        try {
            return Long.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "CloudNode { key = " + key + ", value = " + value + " }";
    }
}
