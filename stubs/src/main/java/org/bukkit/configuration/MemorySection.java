// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    protected MemorySection() {
        parent = null;
        path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private Object defaultOf(String p) {
        MemorySection root = this;
        while (root.parent != null) root = root.parent;
        Configuration defs = root instanceof Configuration c ? c.getDefaults() : null;
        return defs == null ? null : defs.get(path.isEmpty() ? p : path + "." + p);
    }

    /** Walks to the section holding the last path element; creates missing sections when asked. */
    private MemorySection holder(String[] parts, boolean create) {
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(s, parts[i]);
                s.map.put(parts[i], next);
            }
            s = (MemorySection) next;
        }
        return s;
    }

    @Override public Object get(String p) { return get(p, defaultOf(p)); }

    @Override public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        String[] parts = p.split("\\.");
        MemorySection s = holder(parts, false);
        Object v = s == null ? null : s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /**
     * Unlike Bukkit, an empty path is not rejected but stored under an empty key, and a Map value
     * becomes a nested section instead of being stored as the Map itself.
     */
    @Override public void set(String p, Object value) {
        String[] parts = p.split("\\.");
        MemorySection s = holder(parts, value != null);
        if (s == null) return;
        String last = parts[parts.length - 1];
        if (value == null) {
            s.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection sec = s.createSection(last);
            m.forEach((k, v) -> sec.set(String.valueOf(k), v));
        } else {
            s.map.put(last, value);
        }
    }

    @Override public ConfigurationSection createSection(String p) {
        String[] parts = p.split("\\.");
        MemorySection s = holder(parts, true);
        MemorySection sec = new MemorySection(s, parts[parts.length - 1]);
        s.map.put(parts[parts.length - 1], sec);
        return sec;
    }

    @Override public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection c ? c : null;
        return defaultOf(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    /**
     * Neither this nor getValues ever adds keys from the defaults; Bukkit does when the root's
     * copyDefaults option is on.
     */
    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection sec) sec.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    @Override public boolean contains(String p) { return get(p) != null; }
    @Override public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    @Override public String getString(String p) {
        Object d = defaultOf(p);
        return getString(p, d == null ? null : d.toString());
    }

    @Override public String getString(String p, String def) {
        Object v = get(p, null);
        return v == null ? def : v.toString();
    }

    private Number num(String p, Number def) { return get(p, null) instanceof Number n ? n : def; }
    private Number numDefault(String p) { return defaultOf(p) instanceof Number n ? n : 0; }

    @Override public int getInt(String p) { return num(p, numDefault(p)).intValue(); }
    @Override public int getInt(String p, int def) { return num(p, def).intValue(); }
    @Override public long getLong(String p) { return num(p, numDefault(p)).longValue(); }
    @Override public long getLong(String p, long def) { return num(p, def).longValue(); }
    @Override public double getDouble(String p) { return num(p, numDefault(p)).doubleValue(); }
    @Override public double getDouble(String p, double def) { return num(p, def).doubleValue(); }
    @Override public boolean getBoolean(String p) { return getBoolean(p, defaultOf(p) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String p, boolean def) { return get(p, null) instanceof Boolean b ? b : def; }
    @Override public List<?> getList(String p) { return getList(p, defaultOf(p) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String p, List<?> def) { return get(p, null) instanceof List<?> l ? l : def; }

    @Override public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        for (Object o : listOrEmpty(p)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    /**
     * Character entries are dropped here; Bukkit converts them to their char code.
     */
    @Override public List<Double> getDoubleList(String p) {
        List<Double> out = new ArrayList<>();
        for (Object o : listOrEmpty(p)) {
            if (o instanceof Number n) {
                out.add(n.doubleValue());
            } else if (o instanceof String s) {
                try { out.add(Double.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    @Override public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : listOrEmpty(p)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    private List<?> listOrEmpty(String p) {
        List<?> l = getList(p);
        return l == null ? List.of() : l;
    }
}
