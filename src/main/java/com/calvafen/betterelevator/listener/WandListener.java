/*
 * Lets a player holding the selection wand mark two corner blocks. A left-click sets the first
 * corner and a right-click the second, both stored in that player's Selection from the wand
 * manager. Once both corners are set, it also reports the selection's size and volume. Each click
 * it handles is cancelled, so the block is not broken or used.
 */
package com.calvafen.betterelevator.listener;

import com.calvafen.betterelevator.BetterElevatorPlugin;
import com.calvafen.betterelevator.tool.Selection;
import com.calvafen.betterelevator.util.LangManager;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * 選取棒左右鍵選點。
 *
 * <p>{@code ignoreCancelled = false}：即使事件已被取消仍處理選點；
 * 選點後取消事件。</p>
 */
public final class WandListener implements Listener {

    private final BetterElevatorPlugin plugin;


    public WandListener(final BetterElevatorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = false)
    public void onInteract(final PlayerInteractEvent e) {
        // Only the main hand is handled, so one click sets at most one corner.
        if (e.getHand() != EquipmentSlot.HAND) return;
        // Clicks with any item other than the wand pass through untouched.
        if (!plugin.wand().isWand(e.getItem())) return;

        Block clicked = e.getClickedBlock();
        // Clicks on air have no block and are ignored.
        if (clicked == null) return;

        // 限制世界
        if (!plugin.isWorldAllowed(clicked.getWorld())) {
            // In a disabled world the player is told why, and the event is left as it was.
            plugin.lang().send(e.getPlayer(), "world.disabled",
                    LangManager.ph("world", clicked.getWorld().getName()));
            return;
        }

        // The selection is kept per player, so corners set in earlier clicks remain until they are
        // replaced.
        Selection sel = plugin.wand().selectionOf(e.getPlayer());
        // Actions other than block left- and right-clicks, such as stepping on a plate, are
        // neither handled nor cancelled.
        if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
            sel.setPos1(clicked.getLocation());
            plugin.lang().send(e.getPlayer(), "wand.pos1-set",
                    LangManager.ph("x", String.valueOf(clicked.getX()),
                            "y", String.valueOf(clicked.getY()),
                            "z", String.valueOf(clicked.getZ())));
            maybeShowSize(e, sel);
            // Cancelling keeps the left-click from breaking the block or starting to break it.
            e.setCancelled(true);
        } else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            sel.setPos2(clicked.getLocation());
            plugin.lang().send(e.getPlayer(), "wand.pos2-set",
                    LangManager.ph("x", String.valueOf(clicked.getX()),
                            "y", String.valueOf(clicked.getY()),
                            "z", String.valueOf(clicked.getZ())));
            maybeShowSize(e, sel);
            // Cancelling keeps the right-click from using the block, such as opening a door or
            // chest.
            e.setCancelled(true);
        }
    }

    /**
     * The size is shown only after both corners exist, so the first click of a fresh selection
     * reports just the corner.
     */
    private void maybeShowSize(final PlayerInteractEvent e, final Selection sel) {
        if (sel.pos1() != null && sel.pos2() != null) {
            plugin.lang().send(e.getPlayer(), "wand.size",
                    LangManager.ph("sx", String.valueOf(sel.sizeX()),
                            "sy", String.valueOf(sel.sizeY()),
                            "sz", String.valueOf(sel.sizeZ()),
                            "total", String.valueOf(sel.volume())));
        }
    }
}
