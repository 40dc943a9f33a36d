// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.inventory.*;

public interface Container extends TileState, InventoryHolder, Nameable {}
