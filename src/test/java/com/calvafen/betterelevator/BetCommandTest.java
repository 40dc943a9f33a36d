/*
 * Drives /bet through the server's command dispatch and checks the exact English replies plus
 * their effects on elevators, wand selections, triggers, speed and world blocks. Op players use
 * the looser group and non-op admins the default group, so group limits can be checked. Each test
 * starts from a freshly enabled plug-in and builds its cabin with the inherited helpers.
 */
package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.*;

import com.calvafen.betterelevator.model.Elevator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class BetCommandTest extends WorldTestBase {

    /** Runs the command and returns the last message the sender got. */
    private String say(StandinPlayer p, String line) {
        run(p, line);
        return last(p);
    }

    /** A non-op admin: limited by the `default` group (1 elevator, cabin 64, 4.0 blocks/s). */
    private StandinPlayer admin(String name) {
        StandinPlayer p = join(name, false);
        p.addPermission("betterelevator.admin");
        return p;
    }

    @Test
    void createRefusalsAndSuccess() {
        // The op builds the stone cabin "lift" first; bob's later selections overlap that stone,
        // so they are not all air.
        StandinPlayer op = join("op", true);
        cabinWithTwoFloors(op, "lift");
        StandinPlayer bob = admin("bob");
        // bob has not selected anything yet.
        assertEquals("Select both corners with the wand first.", say(bob, "bet create a"));
        String failed = "Could not create a: the name is taken, your group's elevator or cabin-size limit is reached,"
                + " or the selection is all air.";
        // 5 x 3 x 5 = 75 blocks is over the default group's cabin limit of 64.
        select(bob, 0, 63, 0, 4, 65, 4); // 75 blocks > 64, stone inside
        assertEquals(failed, say(bob, "bet create a"));
        // A 2 x 2 x 2 area away from the cabin holds no blocks, so creation is refused even though
        // the size fits.
        select(bob, 10, 63, 10, 11, 64, 11); // only air
        assertEquals(failed, say(bob, "bet create a"));
        assertNull(plugin.elevators().get("a"));

        // 3 x 3 x 3 = 27 blocks fits under 64 and holds the cabin's stone.
        select(bob, 0, 63, 0, 2, 65, 2);
        assertEquals("Elevator a created (3 x 3 x 3), floor 1F.", say(bob, "bet create a"));
        // A successful create clears the selection.
        assertNull(plugin.wand().peek(bob.getUniqueId()));
        // The default group allows one elevator, so bob's second create is refused.
        select(bob, 0, 63, 0, 2, 65, 2); // bob already owns his one elevator
        assertEquals(failed.replace("create a", "create b"), say(bob, "bet create b"));
        assertNull(plugin.elevators().get("b"));

        select(op, 0, 63, 0, 2, 65, 2); // op (vip) may own more, but the name is taken
        say(op, "bet create a");
        // The refused create leaves "a" owned by bob.
        assertEquals(bob.getUniqueId(), plugin.elevators().get("a").owner());
        assertEquals(failed, last(op));
    }

    @Test
    void floorAndTrigger() {
        StandinPlayer p = join("op", true);
        Elevator e = cabinWithTwoFloors(p, "lift");
        // A floor anchored at 0,83,0 spans 0..2, 83..85, 0..2 for this 3 x 3 x 3 cabin, so this
        // stone lies inside it.
        world.getBlockAt(2, 85, 2).setType(Material.STONE, false);
        // Standing at (1.5, 84, 1.5) gives anchor 0,83,0, one block below and to the side of the
        // player's block. This matches the cabin created from (1.5, 64, 1.5) at 0,63,0.
        p.teleportTo(1.5, 84, 1.5);
        run(p, "bet floor add lift 3F");
        List<String> m = p.messages();
        // Adding a floor sends two messages, the confirmation and then the obstruction warning, so
        // the last two are compared.
        assertEquals(List.of("Floor 3F added to lift at 0, 83, 0.",
                "Warning: the cabin space there holds a block at 2, 85, 2."), m.subList(m.size() - 2, m.size()));
        assertEquals("lift already has a floor named 3F.", say(p, "bet floor add lift 3F"));
        assertEquals("Floor 3F removed from lift.", say(p, "bet floor remove lift 3F"));
        assertNull(e.findFloor("3F"));
        assertEquals("No floor named 3F.", say(p, "bet floor remove lift 3F"));
        // An unknown elevator is reported before the floor is looked at.
        assertEquals("No elevator named nope.", say(p, "bet floor remove nope 2F"));

        p.teleportTo(1.5, 64, 1.5);
        // No target block is set, so the command finds nothing to bind.
        assertEquals("Look at a block within 5 blocks.", say(p, "bet trigger add lift"));
        p.setTargetBlock(world.getBlockAt(3, 64, 1));
        assertEquals("Block 3, 64, 1 now calls lift.", say(p, "bet trigger add lift"));
        assertSame(e, plugin.elevators().findByTrigger(world.getBlockAt(3, 64, 1).getLocation()));
        // A block can be bound to only one elevator.
        assertEquals("That block is already bound to an elevator.", say(p, "bet trigger add lift"));
        // remove takes no elevator name; it unbinds whatever the looked-at block is bound to.
        assertEquals("Trigger at 3, 64, 1 removed.", say(p, "bet trigger remove"));
        assertNull(plugin.elevators().findByTrigger(world.getBlockAt(3, 64, 1).getLocation()));
        assertEquals("That block is not a trigger.", say(p, "bet trigger remove"));
    }

    @Test
    void speedStatusesAndGroupCap() {
        StandinPlayer op = join("op", true);
        Elevator e = cabinWithTwoFloors(op, "lift");
        // The configured levels here are 2.0, 4.0 and 8.0 blocks per second.
        assertEquals("lift now runs at level 1 (2.0 blocks/s).", say(op, "bet speed lift 1"));
        assertEquals(2.0, e.blocksPerSecond());
        assertEquals("No elevator named nope.", say(op, "bet speed nope 1"));
        // Three levels are configured, so 4 is out of range.
        assertEquals("Speed level must be 1 to 3.", say(op, "bet speed lift 4"));
        // bob's default group allows 4.0 blocks/s; level 3 is 8.0
        StandinPlayer bob = admin("bob");
        assertEquals("8.0 blocks/s is above your group's limit of 4.0.", say(bob, "bet speed lift 3"));
        // The refused change leaves the speed at level 1.
        assertEquals(2.0, e.blocksPerSecond());
        // With no levels, the group check is skipped and setSpeedLevel reports NO_LEVELS.
        plugin.getConfig().set("motion.speed-levels", List.of());
        assertEquals("No speed levels are configured (motion.speed-levels).", say(op, "bet speed lift 1"));
    }

    @Test
    void goAndStopRollsBack() {
        StandinPlayer p = join("op", true);
        cabinWithTwoFloors(p, "lift");
        assertEquals("No elevator named nope.", say(p, "bet go nope 2F"));
        assertEquals("No floor named 9F.", say(p, "bet go lift 9F"));
        assertEquals("Going to 2F...", say(p, "bet go lift 2F"));
        // After three ticks the ride has lifted the cabin's floor block away from 0,63,0.
        server.tick(3);
        assertEquals(Material.AIR, world.getBlockAt(0, 63, 0).getType());
        // Stopping mid-ride puts the cabin back. Floor 2F's position at 0,73,0 stays empty after
        // the two ticks the placing tasks need.
        assertEquals("Ride of lift stopped; the cabin is back in place.", say(p, "bet stop lift"));
        server.tick(2);
        assertEquals(Material.STONE, world.getBlockAt(0, 63, 0).getType());
        assertEquals(Material.AIR, world.getBlockAt(0, 73, 0).getType());
        assertEquals("lift is not moving.", say(p, "bet stop lift"));
    }

    @Test
    void reloadAppliesEditedConfig() throws Exception {
        StandinPlayer p = join("op", true);
        File cfg = new File(dataFolder, "config.yml");
        // Only the file on disk changes; the wand material changes only after the reload reads it.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("material: BLAZE_ROD", "material: STICK"));
        assertEquals("Config, languages and groups reloaded.", say(p, "bet reload"));
        assertTrue(say(p, "bet wand").startsWith("You got the wand (STICK)."));
        assertTrue(java.util.Arrays.stream(p.getInventory().getContents())
                .anyMatch(i -> i != null && i.getType() == Material.STICK));
    }

    @Test
    void permissionsUsageAndHelp() {
        StandinPlayer carol = join("carol", false);
        // delete needs the admin permission, which carol lacks.
        assertEquals("You don't have permission to do that.", say(carol, "bet delete x"));
        // list needs only the use permission, which this non-op player has.
        assertEquals("No elevators.", say(carol, "bet list"));
        // wand needs a player. The console has no player locale and is answered in the default
        // zh_tw bundle.
        run(server.getConsoleSender(), "bet wand");
        assertEquals(List.of("只有玩家能這麼做：需要所在位置。"), server.getConsoleSender().messages());

        StandinPlayer p = join("op", true);
        assertEquals("Usage: /bet create <name>", say(p, "bet create"));
        // A non-numeric level gives usage, not the bad-level message.
        assertEquals("Usage: /bet speed <elevator> <level>", say(p, "bet speed lift fast"));
        // A bare "bet" and an unknown subcommand both print the same 12-line help.
        for (String line : new String[]{"bet", "bet nonsense"}) {
            p.messages().clear();
            run(p, line);
            assertEquals(12, p.messages().size());
            assertEquals("BetterElevator commands", p.messages().get(0));
            assertEquals("/bet go <elevator> <floor> - send the elevator to a floor", p.messages().get(7));
        }
    }
}
