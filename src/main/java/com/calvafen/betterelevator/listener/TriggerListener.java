/*
 * Opens a chest-style floor menu when a player right-clicks a block registered as an elevator
 * trigger, and starts a ride when a floor item in the menu is clicked. openFloorGui tags each item
 * with the elevator and floor names in its persistent data and records the player's UUID in
 * openGuis. onClick acts only for players in that map and reads the names back from the item, and
 * onClose removes the player's entry. onQuit hands a departing player to the movement component so
 * they are released.
 */
package com.calvafen.betterelevator.listener;

import com.calvafen.betterelevator.BetterElevatorPlugin;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.util.ColorUtil;
import com.calvafen.betterelevator.util.LangManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 玩家右鍵電梯觸發方塊 → 開樓層選單；點選單中的樓層即搭乘。
 */
public final class TriggerListener implements Listener {

    /**
     * Marks a menu item with the name of the elevator it belongs to.
     */
    private static final NamespacedKey ELEV_KEY  = NamespacedKey.fromString("betterelevator:gui_elev");

    /**
     * Marks a menu item with the name of the floor it rides to; onClick needs both keys set.
     */
    private static final NamespacedKey FLOOR_KEY = NamespacedKey.fromString("betterelevator:gui_floor");
    private final BetterElevatorPlugin plugin;

    /**
     * Maps a player's UUID to the elevator whose menu they have open. onClick only checks whether
     * the key is present.
     */
    private final Map<UUID, String> openGuis = new ConcurrentHashMap<>();


    public TriggerListener(final BetterElevatorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Events already cancelled elsewhere are skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent e) {
        if (!plugin.getConfig().getBoolean("triggers.button.enabled", true)) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Only main-hand clicks are handled, so the menu opens once per click.
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (e.getClickedBlock() == null) return;
        if (!e.getPlayer().hasPermission("betterelevator.use")) return;
        if (!plugin.isWorldAllowed(e.getClickedBlock().getWorld())) return;

        // Only locations registered as triggers open a menu; every other block is left alone.
        Elevator elev = plugin.elevators().findByTrigger(e.getClickedBlock().getLocation());
        if (elev == null) return;

        openFloorGui(e.getPlayer(), elev);
        // Cancelling stops the block's normal use, such as pressing a button.
        e.setCancelled(true);
    }

    @EventHandler
    public void onClick(final InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!openGuis.containsKey(p.getUniqueId())) return;
        // Every click is cancelled while the menu is tracked, including clicks in the player's own
        // inventory, so no items can be taken or moved.
        e.setCancelled(true);
        ItemStack item = e.getCurrentItem();
        // Empty slots and items without meta are ignored.
        if (item == null || !item.hasItemMeta()) return;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        String elevName  = pdc.get(ELEV_KEY,  PersistentDataType.STRING);
        String floorName = pdc.get(FLOOR_KEY, PersistentDataType.STRING);
        // Items that lack either key do not start a ride.
        if (elevName == null || floorName == null) return;

        // Closing the menu fires the close event, which removes the player from openGuis before
        // the ride is requested.
        p.closeInventory();
        Elevator elev = plugin.elevators().get(elevName);
        // The elevator is looked up again by name, because it may have been removed while the menu
        // was open.
        if (elev == null) {
            plugin.lang().send(p, "elevator.not-found",
                    LangManager.ph("name", elevName));
            return;
        }
        if (plugin.elevators().go(elev, floorName)) {
            plugin.lang().send(p, "ride.starting",
                    LangManager.ph("floor", floorName));
        } else {
            plugin.lang().send(p, "ride.busy");
        }
    }

    @EventHandler
    public void onClose(final InventoryCloseEvent e) {
        // Any inventory close ends tracking for that player.
        if (e.getPlayer() instanceof Player p) openGuis.remove(p.getUniqueId());
    }

    /** 乘客在行程中離線：存檔前先恢復重力，重新登入才不會浮在空中。 */
    @EventHandler
    public void onQuit(final PlayerQuitEvent e) {
        plugin.elevators().movement().releasePlayer(e.getPlayer());
    }

    private void openFloorGui(final Player p, final Elevator elev) {
        // The floors are copied, so the loop works on a fixed snapshot of the elevator's list.
        List<Floor> floors = new ArrayList<>(elev.floors());
        if (floors.isEmpty()) {
            plugin.lang().send(p, "ride.no-floors");
            return;
        }

        // The rows value is clamped, so 0 becomes 1 and 10 becomes 6, and the inventory has rows ×
        // 9 slots.
        int rows = clamp(plugin.getConfig().getInt("gui.rows", 6), 1, 6);
        Component title = ColorUtil.parse(plugin.getConfig()
                .getString("gui.title", "<gray>選擇樓層</gray>"));
        Inventory inv = Bukkit.createInventory(p, rows * 9, title);

        // An unknown or missing material name falls back to an oak sign.
        Material icon = matchMaterial(
                plugin.getConfig().getString("gui.floor-icon", "OAK_SIGN"),
                Material.OAK_SIGN);

        int slot = 0;
        for (Floor f : floors) {
            // Floors beyond the last slot are left out. With one row (9 slots), a 12-floor
            // elevator shows only its first 9 floors.
            if (slot >= inv.getSize()) break;
            ItemStack stack = new ItemStack(icon);
            ItemMeta  meta  = stack.getItemMeta();
            meta.displayName(plugin.lang().raw(p, "gui.floor-button.name",
                    LangManager.ph("floor", f.name())));

            // The elevator's current floor is matched ignoring case and gets a different lore line
            // from the others.
            boolean isCurrent = f.name().equalsIgnoreCase(elev.currentFloor());
            List<Component> lore = new ArrayList<>();
            lore.add(plugin.lang().raw(p, isCurrent
                    ? "gui.floor-button.lore-current"
                    : "gui.floor-button.lore-go"));
            meta.lore(lore);

            meta.getPersistentDataContainer().set(ELEV_KEY,  PersistentDataType.STRING, elev.name());
            meta.getPersistentDataContainer().set(FLOOR_KEY, PersistentDataType.STRING, f.name());
            stack.setItemMeta(meta);
            inv.setItem(slot++, stack);
        }

        // Recording the player is what makes onClick treat clicks in this inventory as floor
        // choices.
        openGuis.put(p.getUniqueId(), elev.name());
        p.openInventory(inv);
    }

    private static int clamp(final int v, final int min, final int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static Material matchMaterial(final String name, final Material fallback) {
        // A null name is passed on as "", which finds no material, so the fallback is used.
        Material m = Material.matchMaterial(name == null ? "" : name);
        return m == null ? fallback : m;
    }
}
