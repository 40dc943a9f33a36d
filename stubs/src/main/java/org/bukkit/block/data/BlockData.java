// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block.data;

import org.bukkit.*;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
}
