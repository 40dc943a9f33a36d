/*
 * Checks that enabling the plug-in writes the bundled config, both language files and the groups
 * file into the data folder. It also checks that the wand listener is registered, since a left
 * click with the default wand item sets corner 1.
 */
package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class PluginLoadTest extends PluginTestBase {

    @Test
    void enableExtractsBundledFilesAndListenersAnswer() {
        for (String f : new String[]{"config.yml", "lang/zh_tw.yml", "lang/en_us.yml", "permissions/groups.yml"}) {
            assertTrue(new File(dataFolder, f).isFile(), f);
        }
        StandinPlayer p = join("alice", true);
        p.getInventory().setItemInMainHand(new ItemStack(Material.BLAZE_ROD));
        // The player's first message must be the US-English corner reply from the wand listener.
        server.interact(p, Action.LEFT_CLICK_BLOCK, world.getBlockAt(3, 60, 4));
        assertEquals("Corner 1 set to 3, 60, 4.", p.messages().get(0));
    }
}
