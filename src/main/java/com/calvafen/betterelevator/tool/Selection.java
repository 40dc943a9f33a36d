package com.calvafen.betterelevator.tool;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A player's two wand corners. Bounds are inclusive, so one corner clicked twice gives a 1x1x1
 * selection.
 */
public final class Selection {

    private Location pos1;
    private Location pos2;

    public Location pos1() { return pos1; }
    public Location pos2() { return pos2; }
    public void setPos1(Location loc) { this.pos1 = loc.clone(); }
    public void setPos2(Location loc) { this.pos2 = loc.clone(); }

    /**
     * The world of the first corner.
     */
    public World world() { return pos1.getWorld(); }

    public int minX() { return Math.min(pos1.getBlockX(), pos2.getBlockX()); }
    public int minY() { return Math.min(pos1.getBlockY(), pos2.getBlockY()); }
    public int minZ() { return Math.min(pos1.getBlockZ(), pos2.getBlockZ()); }
    public int maxX() { return Math.max(pos1.getBlockX(), pos2.getBlockX()); }
    public int maxY() { return Math.max(pos1.getBlockY(), pos2.getBlockY()); }
    public int maxZ() { return Math.max(pos1.getBlockZ(), pos2.getBlockZ()); }

    public int sizeX() { return maxX() - minX() + 1; }
    public int sizeY() { return maxY() - minY() + 1; }
    public int sizeZ() { return maxZ() - minZ() + 1; }

    /**
     * Number of blocks inside the bounds, e.g. 3x4x3 gives 36.
     */
    public int volume() { return sizeX() * sizeY() * sizeZ(); }
}
