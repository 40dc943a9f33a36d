// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import org.bukkit.block.data.*;

public interface BlockDisplay extends Entity {
    BlockData getBlock();
    void setBlock(BlockData block);
}
