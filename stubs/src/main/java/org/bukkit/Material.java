// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit;

import java.util.*;
import org.bukkit.block.data.*;
import standin.*;

/**
 * Only these constants exist, so valueOf and matchMaterial find no other name; Bukkit's Material
 * lists every vanilla block and item.
 */
public enum Material {
    AIR(1), CAVE_AIR(1), VOID_AIR(1), STONE(3), DIRT(3), GRASS_BLOCK(3), COBBLESTONE(3), OAK_PLANKS(3), GLASS(3),
    IRON_BLOCK(3), GOLD_BLOCK(3), BARRIER(3), WATER(1), LAVA(1), OAK_SIGN(3), OAK_WALL_SIGN(1), SPRUCE_SIGN(3),
    CHEST(3), BARREL(3), LECTERN(3), STONE_BUTTON(3), OAK_BUTTON(3), LEVER(3), OAK_DOOR(3), TORCH(3),
    BLAZE_ROD(2), STICK(2), DIAMOND(2), PAPER(2), COMPASS(2);

    private final int flags; // 1 = block, 2 = item

    Material(int flags) { this.flags = flags; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isBlock() { return (flags & 1) != 0; }
    public boolean isItem() { return (flags & 2) != 0; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return new StandinBlockData(this);
    }

    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
