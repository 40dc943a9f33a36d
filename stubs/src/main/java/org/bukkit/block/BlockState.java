// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.*;

public interface BlockState {
    Block getBlock();
    World getWorld();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    Material getType();
    BlockData getBlockData();
    boolean update();
    boolean update(boolean force, boolean applyPhysics);
}
