package com.calvafen.betterelevator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvafen.betterelevator.model.Elevator;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class RestartAndCleanupTest extends PluginTestBase {

    @Test
    void elevatorsFloorsAndTriggersSurviveRestart() {
        StandinPlayer p = join("alice", true);
        Elevator before = cabinWithTwoFloors(p, "lift");
        // The trigger command uses the block the player is looking at, so the target is set first;
        // after the restart, the lookup by this same block must still find lift.
        p.setTargetBlock(world.getBlockAt(3, 64, 3));
        run(p, "bet trigger add lift");
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        // One tick lets work scheduled during enable run before the registry is read.
        server.tick(1);
        Elevator after = plugin.elevators().get("lift");
        assertEquals(before.floors(), after.floors());
        assertEquals(1, after.triggers().size());
        assertEquals(before.triggers(), after.triggers());
        assertEquals("lift", plugin.elevators().findByTrigger(world.getBlockAt(3, 64, 3).getLocation()).name());
        p.messages().clear();
        run(p, "bet list");
        assertEquals("lift at 1F; floors: 1F, 2F", p.messages().get(1));
    }

    @Test
    void cleanupRemovesBarriersInFloorBoxesAndTaggedFrames() {
        StandinPlayer p = join("alice", true);
        cabinWithTwoFloors(p, "lift"); // boxes (0,63,0)-(2,65,2) and (0,73,0)-(2,75,2)
        // Inside cells are one block beyond a box, such as (-1,62,-1) below the 1F corner (0,63,0)
        // and (1,76,1) above the 2F top at 75. Outside cells are two blocks away, so the sweep is
        // expected to reach one block past each box but not two.
        int[][] inside = {{-1, 62, -1}, {3, 66, 3}, {1, 64, 1}, {1, 76, 1}}, outside = {{4, 64, 0}, {-2, 63, 0}, {1, 67, 1}};
        for (int[] c : inside) world.getBlockAt(c[0], c[1], c[2]).setType(Material.BARRIER, false);
        for (int[] c : outside) world.getBlockAt(c[0], c[1], c[2]).setType(Material.BARRIER, false);
        org.bukkit.entity.FallingBlock orphan = world.spawnFallingBlock(world.getBlockAt(9, 70, 9).getLocation(), Material.STONE.createBlockData());
        org.bukkit.entity.FallingBlock other = world.spawnFallingBlock(world.getBlockAt(9, 70, 9).getLocation(), Material.STONE.createBlockData());
        orphan.addScoreboardTag("betterelevator:cabin_block");
        run(p, "bet cleanup");
        server.tick(1);
        assertTrue(!orphan.isValid() && other.isValid());
        for (int[] c : inside) assertEquals(Material.AIR, world.getBlockAt(c[0], c[1], c[2]).getType());
        for (int[] c : outside) assertEquals(Material.BARRIER, world.getBlockAt(c[0], c[1], c[2]).getType());
        assertEquals(Material.STONE, world.getBlockAt(0, 63, 0).getType());
        // Both falling blocks count as checked, though only the tagged one is removed.
        assertTrue(p.messages().contains("Cleanup: barrier sweep started on 2 floor box(es); 2 cabin entity(ies) checked."));
    }
}
