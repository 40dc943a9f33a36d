// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.inventory.*;

/** Slots hold copies; empty slots are null. */
public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    StandinInventory copyFor(InventoryHolder newHolder) {
        StandinInventory c = new StandinInventory(newHolder, items.length, title);
        c.setContents(items);
        return c;
    }

    private static ItemStack copy(ItemStack s) { return s == null || s.getType().isAir() ? null : s.clone(); }

    public Component title() { return title; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = copy(item); }

    @Override public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = copy(items[i]);
        return out;
    }

    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) items[i] = i < contents.length ? copy(contents[i]) : null;
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack s = stacks[n];
            int left = s.getAmount();
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] != null && items[i].isSimilar(s) && items[i].getAmount() < 64) {
                    // The stack limit is fixed at 64 for every item, whereas the real server uses
                    // each item's own maximum stack size, such as 16 or 1.
                    int moved = Math.min(left, 64 - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    left -= moved;
                }
            }
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] == null) {
                    items[i] = s.clone();
                    items[i].setAmount(Math.min(left, 64));
                    left -= items[i].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = s.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    /** A player's 36 slots; slot 0 is the main hand. */
    static final class OfPlayer extends StandinInventory implements PlayerInventory {
        /**
         * The real player inventory also has armour and off-hand slots, and its main hand is the
         * selected hotbar slot rather than always slot 0.
         */
        OfPlayer(InventoryHolder holder) { super(holder, 36, null); }

        @Override public ItemStack getItemInMainHand() {
            ItemStack s = getItem(0);
            return s == null ? new ItemStack(Material.AIR, 0) : s;
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    }
}
