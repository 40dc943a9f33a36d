/*
 * Captures a small box of blocks to a snapshot, appends bad entries to the serialized text and
 * reads it back.
 */
package com.calvafen.betterelevator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandinServer;
import standin.StandinWorld;

class CabinSnapshotTest {

    @Test
    void roundTripKeepsEntriesDropsMalformedAndNeedsNewline() {
        StandinWorld w = StandinServer.start().createWorld("world");
        w.getBlockAt(5, 10, 7).setBlockData(Bukkit.createBlockData("oak_sign[rotation=4]"), false);
        w.getBlockAt(6, 11, 5).setBlockData(Bukkit.createBlockData("stone"), false);
        // The origin (5,10,5) turns the sign at (5,10,7) into offset 0,0,2 and the stone at
        // (6,11,5) into 1,1,0. The four appended entries have two coordinates, a letter, an
        // unknown block and no equals sign, and all of them are dropped.
        String raw = CabinSnapshot.capture(new Location(w, 5, 10, 5), 2, 2, 3).serialize()
                + "1,2=minecraft:stone;a,0,0=minecraft:stone;0,0,0=minecraft:no_such;0,0,0minecraft:stone;";
        CabinSnapshot back = CabinSnapshot.deserialize(raw);
        assertEquals("world", back.world());
        assertEquals(List.of("0,0,2=minecraft:oak_sign[rotation=4]", "1,1,0=minecraft:stone"), back.entries().stream()
                .map(e -> e.x() + "," + e.y() + "," + e.z() + "=" + e.blockData().getAsString()).toList());
        // Without a newline after the world name the result is null.
        assertNull(CabinSnapshot.deserialize("world"));
    }
}
