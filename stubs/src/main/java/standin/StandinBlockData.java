// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.data.*;

/** Block data as material + sorted properties; string form minecraft:name[k=v,...]. */
public final class StandinBlockData implements BlockData {
    private final Material material;
    private final TreeMap<String, String> props;

    public StandinBlockData(Material material) { this(material, new TreeMap<>()); }

    private StandinBlockData(Material material, TreeMap<String, String> props) {
        this.material = material;
        this.props = props;
    }

    public static StandinBlockData parse(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        if (name.startsWith("minecraft:")) name = name.substring(10);
        Material m = name.matches("[a-z0-9_]+") ? Material.matchMaterial(name) : null;
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        TreeMap<String, String> props = new TreeMap<>();
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            String body = s.substring(open + 1, s.length() - 1);
            for (String kv : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] p = kv.split("=", -1);
                // Any non-blank key=value pair is accepted; the real server rejects properties the
                // block type does not define.
                if (p.length != 2 || p[0].isBlank() || p[1].isBlank()) throw new IllegalArgumentException("Could not parse data: " + text);
                props.put(p[0].trim(), p[1].trim());
            }
        }
        return new StandinBlockData(m, props);
    }

    @Override public Material getMaterial() { return material; }

    /**
     * Only the properties given at parse time are printed, whereas the real server's string lists
     * every state property of the block, defaults included.
     */
    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!props.isEmpty()) {
            StringBuilder p = new StringBuilder();
            for (Map.Entry<String, String> e : props.entrySet()) p.append(p.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
            sb.append('[').append(p).append(']');
        }
        return sb.toString();
    }

    @Override public StandinBlockData clone() { return new StandinBlockData(material, new TreeMap<>(props)); }
    @Override public boolean equals(Object o) { return o instanceof StandinBlockData d && material == d.material && props.equals(d.props); }
    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }
    @Override public String toString() { return getAsString(); }
}
