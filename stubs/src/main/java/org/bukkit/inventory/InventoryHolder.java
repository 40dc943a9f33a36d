// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
