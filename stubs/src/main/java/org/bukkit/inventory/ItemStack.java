// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.*;
import org.bukkit.inventory.meta.*;
import standin.*;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private StandinItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandinItemMeta() : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always returns true; Bukkit returns false when the meta does not apply to the item's
        // material.
        meta = itemMeta == null ? null : ((StandinItemMeta) itemMeta).copy();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.copy();
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount); }
}
