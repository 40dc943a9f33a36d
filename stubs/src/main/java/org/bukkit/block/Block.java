// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.*;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState();
}
