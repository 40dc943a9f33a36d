// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.inventory;

import java.util.*;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    InventoryHolder getHolder();
}
