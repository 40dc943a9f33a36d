// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

import org.bukkit.inventory.*;

public interface Lectern extends TileState, InventoryHolder {
    int getPage();
    void setPage(int page);
}
