// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
}
