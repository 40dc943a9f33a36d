// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import org.bukkit.block.*;

public interface Shulker extends Mob {
    void setPeek(float peek);
    void setAttachedFace(BlockFace face);
}
