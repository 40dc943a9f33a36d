// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    void openInventory(Inventory inventory);
    void closeInventory();
}
