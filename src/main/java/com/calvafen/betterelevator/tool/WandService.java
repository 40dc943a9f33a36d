/*
 * Keeps one selection per player UUID, created on first access, and the item type that counts as
 * the wand. The map is concurrent, so lookups and removals need no extra locking. Call reload to
 * read tool.material from the plugin config; until then, and whenever the name isn't an item, the
 * blaze rod is used.
 */
package com.calvafen.betterelevator.tool;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Tracks each player's wand-based selection and the configured wand material.
 */
public final class WandService {

    private final Plugin plugin;
    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
    private Material wandMaterial = Material.BLAZE_ROD;

    public WandService(Plugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        String name = plugin.getConfig().getString("tool.material", "BLAZE_ROD");
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isItem()) {
            plugin.getLogger().warning("tool.material = " + name + " is not a valid item; falling back to BLAZE_ROD.");
            wandMaterial = Material.BLAZE_ROD;
        } else {
            wandMaterial = m;
        }
    }

    public Selection selectionOf(Player p) {
        // Creates the selection when missing. Repeated calls for the same player return that same
        // object until clear removes it.
        return selections.computeIfAbsent(p.getUniqueId(), k -> new Selection());
    }

    /**
     * Unlike selectionOf, creates nothing and may return null.
     */
    public Selection peek(UUID uuid) {
        return selections.get(uuid);
    }

    public void clear(UUID uuid) {
        selections.remove(uuid);
    }

    public boolean isWand(ItemStack stack) {
        return stack != null && stack.getType() == wandMaterial;
    }

    public Material currentMaterial() {
        return wandMaterial;
    }
}
