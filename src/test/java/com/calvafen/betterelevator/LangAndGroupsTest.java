/*
 * Checks two lookup chains. A message key is tried in the player's own language bundle, then in
 * the default zh_tw bundle, and then becomes a marker naming the key, always behind the configured
 * prefix. A player in several permission groups gets the loosest value of each limit, and a player
 * in none gets the fallback limits. The last test also shows that a new elevator's speed is capped
 * by the creator's group.
 */
package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvafen.betterelevator.util.GroupResolver.Limits;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class LangAndGroupsTest extends PluginTestBase {

    void edit(String file, String from, String to) throws Exception {
        Path f = new File(dataFolder, file).toPath();
        Files.writeString(f, Files.readString(f).replace(from, to));
    }

    @Test
    void playersGetOwnBundleThenDefaultThenMarkerWithPrefix() throws Exception {
        // Keys are renamed on disk before the reload so that those lookups miss in the chosen
        // bundles.
        edit("lang/en_us.yml", "  pos2-set:", "  gone:");   // only zh_tw (default) has it
        edit("lang/en_us.yml", "  size:", "  gone2:");      // no bundle has it
        edit("lang/zh_tw.yml", "  size:", "  gone2:");
        plugin.getConfig().set("prefix.text", "[BE]");
        plugin.lang().reload();
        // bob uses the Taiwan locale and alice the US locale, so each starts from a different
        // bundle.
        StandinPlayer zh = server.join("bob", true, Locale.TAIWAN), en = join("alice", true);
        for (StandinPlayer p : List.of(zh, en)) {
            p.getInventory().setItemInMainHand(new ItemStack(Material.BLAZE_ROD));
            // Left click sets corner 1 and right click corner 2. The size line after corner 2 is
            // missing in every bundle.
            server.interact(p, Action.LEFT_CLICK_BLOCK, world.getBlockAt(3, 60, 4));
            server.interact(p, Action.RIGHT_CLICK_BLOCK, world.getBlockAt(3, 61, 4));
        }
        String missing = "[BE] » [lang missing: wand.size]";
        assertEquals(List.of("[BE] » 第一點設為 3, 60, 4。", "[BE] » 第二點設為 3, 61, 4。", missing), zh.messages());
        assertEquals(List.of("[BE] » Corner 1 set to 3, 60, 4.", "[BE] » 第二點設為 3, 61, 4。", missing), en.messages());
    }

    @Test
    void groupsMergeLoosestElseFallbackAndCreateCapsSpeed() throws Exception {
        Files.writeString(new File(dataFolder, "permissions/groups.yml").toPath(), """
                groups:
                  a: {permission: g.a, max-elevators: 2, max-cabin-size: -1, max-blocks-per-second: 2.5}
                  b: {permission: g.b, max-elevators: 3, max-cabin-size: 8, max-blocks-per-second: 1.5}
                """);
        plugin.groups().reload();
        StandinPlayer p = join("alice", false), none = join("bob", false);
        List.of("betterelevator.admin", "g.a", "g.b").forEach(p::addPermission);
        // The merged group takes the highest count (3), treats -1 size as unlimited over 8, and
        // takes the higher speed, 2.5.
        assertEquals(new Limits("a+b", 3, -1, 2.5), plugin.groups().resolve(p));
        // A player matching no group gets the fallback limits: 1 elevator, a 27-block cabin, 4.0
        // blocks per second.
        assertEquals(new Limits("__fallback__", 1, 27, 4.0), plugin.groups().resolve(none));
        // 27-block cabin passes b's 8 through a's unlimited size; default 4.0 bps capped at 2.5
        assertEquals(2.5, cabinWithTwoFloors(p, "lift").blocksPerSecond());
    }
}
