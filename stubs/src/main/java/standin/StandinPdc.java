// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import org.bukkit.*;
import org.bukkit.persistence.*;

public final class StandinPdc implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    StandinPdc copy() {
        StandinPdc c = new StandinPdc();
        c.values.putAll(values);
        return c;
    }

    boolean isEmpty() { return values.isEmpty(); }

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The complex value is stored as given rather than in primitive form, so reading it back
        // with another type fails here even when it would work on a real server.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag is not of type " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    @Override public void copyTo(PersistentDataContainer other, boolean replace) {
        StandinPdc target = (StandinPdc) other;
        values.forEach((k, v) -> {
            if (replace || !target.values.containsKey(k)) target.values.put(k, v);
        });
    }

    @Override public boolean equals(Object o) { return o instanceof StandinPdc p && values.equals(p.values); }
    @Override public int hashCode() { return values.hashCode(); }
}
