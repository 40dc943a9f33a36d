// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

import org.bukkit.block.sign.*;

public interface Sign extends TileState {
    SignSide getSide(Side side);
    boolean isWaxed();
    void setWaxed(boolean waxed);
}
