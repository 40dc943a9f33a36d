// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit;

import java.util.*;
import org.bukkit.plugin.*;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    /**
     * An empty string or an empty namespace gives null here; Bukkit rejects an empty string with
     * an exception and reads ':key' as minecraft:key.
     */
    public static NamespacedKey fromString(String s) {
        int i = s.indexOf(':');
        try {
            return i < 0 ? new NamespacedKey("minecraft", s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
