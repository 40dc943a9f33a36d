// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import org.bukkit.block.data.*;

public interface FallingBlock extends Entity {
    BlockData getBlockData();
    void setCancelDrop(boolean cancelDrop);
    void setHurtEntities(boolean hurtEntities);
    void setDropItem(boolean dropItem);
}
