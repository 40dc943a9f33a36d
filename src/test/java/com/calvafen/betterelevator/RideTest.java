/*
 * Rides a two-floor cabin with `bet go` and `bet stop` and checks what moves, what is refused and
 * what is put back. The first test carries a sign, a chest and the rider from 1F to 2F and then
 * tries rides that must be refused. The second stops a ride by command and by disabling the
 * plug-in. The third stops a ride in the tick it was asked for and has the rider quit mid-ride.
 * Ticks are advanced by hand, and finishRides ends rides before blocks are read.
 */
package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.*;

import com.calvafen.betterelevator.model.Elevator;

import java.io.File;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class RideTest extends WorldTestBase {

    /**
     * One message covers every refusal, so these tests can only check that a ride was refused, not
     * why.
     */
    static final String BUSY = "The elevator can't go now: it is moving, already there, the cabin is empty or the way is blocked.";

    @Test
    void rideMovesCabinWithStatesAndPassengerAndSavesFloor() {
        StandinPlayer p = join("carol", true);
        cabinWithTwoFloors(p, "lift");
        // The sign at (0,64,1) and the chest at (2,64,1) sit inside the 1F box, so after a
        // 10-block rise they must appear at (0,74,1) and (2,74,1) with their text and items.
        placeSign(world.getBlockAt(0, 64, 1), "Hello", "cabin");
        world.getBlockAt(2, 64, 1).setType(Material.CHEST, false);
        Chest chest = (Chest) world.getBlockAt(2, 64, 1).getState();
        chest.getInventory().setItem(4, new ItemStack(Material.DIAMOND, 5));
        chest.update(true, false);

        run(p, "bet go lift 2F");
        server.tick(5);
        run(p, "bet go lift 1F");
        // Five ticks in, the cabin is still moving, so a second go is refused.
        assertEquals(BUSY, last(p));
        finishRides();

        assertEquals(Material.STONE, type(0, 73, 0));
        assertEquals(Material.STONE, type(2, 75, 2));
        Sign sign = sign(world.getBlockAt(0, 74, 1));
        assertEquals("Hello", plain(sign.getSide(Side.FRONT).line(0)));
        assertEquals("cabin", plain(sign.getSide(Side.FRONT).line(1)));
        ItemStack kept = ((Chest) world.getBlockAt(2, 74, 1).getState()).getInventory().getItem(4);
        assertEquals(Material.DIAMOND, kept.getType());
        assertEquals(5, kept.getAmount());
        for (int y = 63; y < 66; y++) assertEquals(Material.AIR, type(0, y, 1));
        assertEquals(Material.AIR, type(2, 64, 1));
        assertEquals(74.0, p.getLocation().getY(), 1e-6);
        // Waits for async tasks before reading lift.yml, so the saved floor is there.
        server.awaitAsync();
        assertEquals("2F", YamlConfiguration.loadConfiguration(
                new File(dataFolder, "database/elevators/lift.yml")).getString("current-floor"));

        // Same floor, then a blocked 1F: both refused, the cabin stays up.
        run(p, "bet go lift 2F");
        assertEquals(BUSY, last(p));
        // With the cabin at 2F the 1F box is empty, so one dirt block inside it is enough to block
        // the way down.
        world.getBlockAt(1, 64, 1).setType(Material.DIRT, false);
        run(p, "bet go lift 1F");
        assertEquals(BUSY, last(p));
        server.tick(5);
        assertFalse(plugin.elevators().movement().isRunning("lift"));
        assertEquals(Material.STONE, type(0, 73, 0));
    }

    @Test
    void stopAndShutdownMidRidePutCabinBack() {
        StandinPlayer p = join("dave", true);
        cabinWithTwoFloors(p, "lift");
        File snap = new File(dataFolder, "database/snapshots/lift.snap");
        for (boolean shutdown : new boolean[] {false, true}) {
            run(p, "bet go lift 2F");
            // After ten ticks the cabin has left its blocks and a snapshot file exists; stopping
            // or disabling must restore the cabin from it and then delete it.
            server.tick(10);
            assertTrue(snap.isFile());
            assertEquals(Material.AIR, type(0, 63, 0));
            if (shutdown) server.disablePlugin(plugin);
            else run(p, "bet stop lift");
            server.tick(3);
            for (int y = 63; y < 66; y++) assertEquals(Material.STONE, type(0, y, 0), "y " + y);
            assertEquals(Material.AIR, type(0, 73, 0));
            assertEquals(1, world.getEntities().size(), "only the player is left");
            assertFalse(snap.exists());
            assertTrue(p.hasGravity());
            assertEquals(64.0, p.getLocation().getY(), 1e-6);
        }
    }

    @Test
    void stopBeforeStartAndQuitMidRide() {
        StandinPlayer p = join("frank", true);
        Elevator e = cabinWithTwoFloors(p, "lift");
        // A stop in the tick of the go: nothing moves, then or later.
        run(p, "bet go lift 2F");
        run(p, "bet stop lift");
        // 200 ticks show that no ride starts late.
        server.tick(200);
        for (int y = 63; y < 66; y++) assertEquals(Material.STONE, type(0, y, 0), "y " + y);
        assertEquals(Material.AIR, type(0, 73, 0));
        assertEquals(1, world.getEntities().size(), "only the player is left");
        assertEquals("1F", e.currentFloor());
        assertTrue(p.hasGravity());
        assertEquals(64.0, p.getLocation().getY(), 1e-6);

        // A rider who quits mid-ride comes back with gravity.
        run(p, "bet go lift 2F");
        server.tick(10);
        assertFalse(p.hasGravity());
        server.quit(p);
        finishRides();
        // Rejoining under the same name must find gravity back on.
        assertTrue(join("frank", true).hasGravity());
    }
}
