// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

import org.bukkit.persistence.*;

public interface TileState extends BlockState, PersistentDataHolder {}
