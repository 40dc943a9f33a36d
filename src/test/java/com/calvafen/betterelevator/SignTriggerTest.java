/*
 * Covers the sign forms that start or set up rides. A sign naming an elevator and a floor rides
 * when right-clicked. An admin writing one registers a floor at their position or at a given
 * height, and the sign is then rewritten into a shorter form that keeps the elevator name in its
 * data. A sign naming only a floor rides through a trigger at its own block or the block below it.
 * The ride helper and the shared player field tie each right-click to a finished ride.
 */
package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.*;

import com.calvafen.betterelevator.listener.SignListener;
import com.calvafen.betterelevator.model.Elevator;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.block.Action;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class SignTriggerTest extends WorldTestBase {

    StandinPlayer p;

    /** Right-clicks the sign, checks the ride starts and lets it finish. */
    void ride(Block sign, String floor) {
        // Expects the start message at once, then runs the ride to the end and checks the
        // elevator's current floor.
        server.interact(p, Action.RIGHT_CLICK_BLOCK, sign);
        assertEquals("Going to " + floor + "...", last(p));
        finishRides();
        assertEquals(floor, plugin.elevators().get("lift").currentFloor());
    }

    /**
     * Throws a NullPointerException if the floor is missing, so absence is checked with findFloor
     * directly.
     */
    double y(Elevator e, String floor) {
        return e.findFloor(floor).anchorY();
    }

    @Test
    void signPatternsRegisterFloorsAndRide() {
        p = join("erin", true);
        Elevator e = cabinWithTwoFloors(p, "lift");
        Block a = world.getBlockAt(5, 64, 5);
        placeSign(a, "[BET]", "lift", "2F");
        ride(a, "2F");
        assertEquals(Material.STONE, type(0, 73, 0));

        // Pattern A written at the player's position registers the floor, then turns into pattern B.
        p.teleportTo(1.5, 84, 1.5);
        Block b = world.getBlockAt(6, 64, 5);
        server.writeSign(p, b, "[BET]", "lift", "3F");
        assertEquals("Floor 3F of lift registered at 1.5, 84.0, 1.5.", last(p));
        // The player stands at Y 84 and the anchor is 83, one block lower, which is also where the
        // cabin's bottom lands on the ride to 3F.
        assertEquals(83.0, y(e, "3F"));
        // The rewrite into the shorter form shows up only after a tick.
        server.tick(1);
        Sign s = sign(b);
        assertEquals("[BET]", plain(s.getSide(Side.FRONT).line(0)));
        assertEquals("3F", plain(s.getSide(Side.FRONT).line(1)));
        assertEquals("lift", s.getPersistentDataContainer().get(SignListener.SIGN_ELEVATOR_KEY, PersistentDataType.STRING));
        ride(b, "3F");
        assertEquals(Material.STONE, type(0, 83, 0));

        // name:Y forms, an existing floor's anchor and a bad Y.
        String[][] cases = {
            {"4F:65", "Floor 4F of lift registered at 0.0, 65.0, 0.0."},
            {"5F:+5", "Floor 5F of lift registered at 0.0, 88.0, 0.0."},
            {"B1:-5", "Floor B1 of lift registered at 0.0, 58.0, 0.0."},
            {"1F:50", "Floor 1F of lift moved to Y 50.0."},
            {"6F:x", "Bad height 'x': use a number, +N or -N."}};
        // 88 is five above the 3F anchor at 83, and 58 is five below the 1F anchor at 63.
        for (int i = 0; i < cases.length; i++) {
            server.writeSign(p, world.getBlockAt(7 + i, 64, 5), "[BET]", "lift", cases[i][0]);
            assertEquals(cases[i][1], last(p));
        }
        assertEquals(65.0, y(e, "4F"));
        assertEquals(50.0, y(e, "1F"));
        assertNull(e.findFloor("6F"));
        // Without betterelevator.admin, writing pattern A changes no floor.
        StandinPlayer guest = join("guest", false);
        server.writeSign(guest, world.getBlockAt(12, 64, 5), "[BET]", "lift", "7F");
        server.writeSign(guest, world.getBlockAt(13, 64, 5), "[BET]", "lift", "1F:40");
        assertNull(e.findFloor("7F"));
        assertEquals(50.0, y(e, "1F"));

        // Pattern C: the sign itself is a trigger block, or stands beside one.
        Block c = world.getBlockAt(9, 65, 9);
        server.writeSign(p, c, "[BET]", "1F");
        plugin.elevators().addTrigger("lift", c.getLocation());
        ride(c, "1F");
        // 1F was moved to Y 50 above, so the cabin bottom lands at 50.
        assertEquals(Material.STONE, type(0, 50, 0));
        plugin.elevators().removeTrigger(c.getLocation());
        plugin.elevators().addTrigger("lift", c.getLocation().add(0, -1, 0));
        placeSign(c, "[BET]", "2F");
        ride(c, "2F");
    }
}
