/*
 * Checks the selection wand and a trigger's floor menu. Left and right clicks with a blaze rod set
 * the two corners and report the selection size, unless the world is listed in disabled-worlds. A
 * button made into a trigger opens a menu with one item per floor, and clicking an item closes the
 * menu and starts the ride.
 */
package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class WandAndTriggerTest extends WorldTestBase {

    @Test
    void wandClicksSetCornersAndSizeButNotInDisabledWorld() {
        StandinPlayer p = join("alice", true);
        p.getInventory().setItemInMainHand(new ItemStack(Material.BLAZE_ROD));
        // The left click is cancelled, so the block it marks is not broken.
        assertTrue(server.interact(p, Action.LEFT_CLICK_BLOCK, world.getBlockAt(0, 63, 0)).isCancelled());
        server.interact(p, Action.RIGHT_CLICK_BLOCK, world.getBlockAt(2, 66, -4));
        // Sizes count both corners: 2-0+1 = 3, 66-63+1 = 4 and 0-(-4)+1 = 5, and 3 x 4 x 5 = 60.
        assertEquals(List.of("Corner 1 set to 0, 63, 0.", "Corner 2 set to 2, 66, -4.",
                "Selection: 3 x 4 x 5 (60 blocks)."), p.messages());

        plugin.getConfig().set("disabled-worlds", List.of("world"));
        p.messages().clear();
        server.interact(p, Action.LEFT_CLICK_BLOCK, world.getBlockAt(9, 9, 9));
        assertEquals(List.of("Elevators are disabled in world world."), p.messages());
        // The click in the disabled world left corner 1 at Y 63.
        assertEquals(63, plugin.wand().selectionOf(p).pos1().getBlockY());
    }

    @Test
    void triggerOpensFloorMenuAndClickRides() {
        StandinPlayer p = join("bob", true);
        cabinWithTwoFloors(p, "lift");
        Block button = world.getBlockAt(4, 64, 0);
        button.setType(Material.STONE_BUTTON);
        p.setTargetBlock(button);
        run(p, "bet trigger add lift");

        server.interact(p, Action.RIGHT_CLICK_BLOCK, button);
        assertEquals("選擇樓層", plain(p.openedTitle()));
        Inventory menu = p.openedInventory();
        String[][] want = {{"1F", "Current floor"}, {"2F", "Click to go"}};
        for (int i = 0; i < 2; i++) {
            ItemMeta m = menu.getItem(i).getItemMeta();
            assertEquals(want[i][0], plain(m.displayName()));
            assertEquals(want[i][1], plain(m.lore().get(0)));
        }
        // Slot 2 is empty since there are only two floors; slot 1 holds 2F, which the click below
        // picks.
        assertNull(menu.getItem(2));

        server.clickSlot(p, 1);
        assertNull(p.openedInventory());
        assertEquals("Going to 2F...", last(p));
        finishRides();
        assertEquals(Material.STONE, type(0, 73, 0));

        run(p, "bet floor remove lift 1F");
        run(p, "bet floor remove lift 2F");
        server.interact(p, Action.RIGHT_CLICK_BLOCK, button);
        assertEquals("This elevator has no floors.", last(p));
        assertNull(p.openedInventory());
    }
}
