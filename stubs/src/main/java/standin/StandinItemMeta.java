// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.*;

public final class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private StandinPdc pdc = new StandinPdc();

    public StandinItemMeta copy() {
        StandinItemMeta c = new StandinItemMeta();
        c.displayName = displayName;
        c.lore = lore;
        c.pdc = pdc.copy();
        return c;
    }

    public boolean isEmpty() { return displayName == null && lore == null && pdc.isEmpty(); }

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public List<Component> lore() { return lore; }
    @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, pdc); }
}
