package com.calvafen.betterelevator.model;

import org.bukkit.Location;

/**
 * A block position that opens an elevator's floor menu when right-clicked.
 */
public record TriggerBlock(String world, int x, int y, int z) {

    /**
     * Uses the block coordinates of the location, so any point inside a block gives that block.
     */
    public static TriggerBlock of(Location loc) {
        return new TriggerBlock(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Index key, for example "world:10,64,-3".
     */
    public String key() {
        return world + ":" + x + "," + y + "," + z;
    }
}
