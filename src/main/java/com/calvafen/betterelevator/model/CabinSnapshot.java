/*
 * Records the non-air blocks in a box of sx by sy by sz blocks, starting at a corner location, and
 * converts that record to and from text. capture scans the box and stores each block at its offset
 * from the corner. serialize writes the world name on the first line, then one "x,y,z=blockdata;"
 * chunk per entry. deserialize reads that format back, but its entries carry a null BlockState
 * because state is never written.
 */
package com.calvafen.betterelevator.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * Copy of every non-air block inside the cabin's bounds.
 *
 * Each entry pairs a relative offset with the BlockData and (when present)
 * the BlockState captured from the source world.
 */
public final class CabinSnapshot {

    /**
     * x, y and z are offsets from the capture corner, each from 0 up to the size minus one;
     * blockState is null for entries rebuilt by deserialize.
     */
    public record Entry(int x, int y, int z, BlockData blockData, BlockState blockState) {}

    private final String world;
    private final List<Entry> entries;

    public CabinSnapshot(String world, List<Entry> entries) {
        this.world = world;
        this.entries = entries;
    }

    public String world() { return world; }
    public List<Entry> entries() { return entries; }
    public int size() { return entries.size(); }

    /**
     * min must have a world, since it is dereferenced without a check; a size of zero or less on
     * any axis gives an empty snapshot, and sx=2, sy=3, sz=1 reads six blocks.
     */
    public static CabinSnapshot capture(Location min, int sx, int sy, int sz) {
        World world = min.getWorld();
        List<Entry> out = new ArrayList<>();
        int x0 = min.getBlockX();
        int y0 = min.getBlockY();
        int z0 = min.getBlockZ();
        for (int dx = 0; dx < sx; dx++) {
            for (int dy = 0; dy < sy; dy++) {
                for (int dz = 0; dz < sz; dz++) {
                    Block b = world.getBlockAt(x0 + dx, y0 + dy, z0 + dz);
                    if (b.getType().isAir()) continue;
                    BlockState state = b.getState();
                    // The block data is cloned so that later changes to the world block do not
                    // alter what the snapshot holds.
                    out.add(new Entry(dx, dy, dz, b.getBlockData().clone(), state));
                }
            }
        }
        return new CabinSnapshot(world.getName(), out);
    }

    // --- Persistence (BlockState is not serialized) ---

    public String serialize() {
        // Sizes the builder at a guessed 32 characters per entry to limit regrowth.
        StringBuilder sb = new StringBuilder(entries.size() * 32);
        sb.append(world).append('\n');
        for (Entry e : entries) {
            sb.append(e.x).append(',').append(e.y).append(',').append(e.z)
                .append('=').append(e.blockData.getAsString())
                .append(';');
        }
        return sb.toString();
    }

    public static CabinSnapshot deserialize(String raw) {
        // Null, empty or newline-free input yields null rather than an empty snapshot, so callers
        // must check for null.
        if (raw == null || raw.isEmpty()) return null;
        int nl = raw.indexOf('\n');
        if (nl < 0) return null;
        String world = raw.substring(0, nl);
        String body = raw.substring(nl + 1);
        List<Entry> entries = new ArrayList<>();
        // Java's split drops trailing empty pieces, and the isEmpty check skips empty ones in
        // between, such as those from a doubled ";".
        for (String chunk : body.split(";")) {
            if (chunk.isEmpty()) continue;
            int eq = chunk.indexOf('=');
            if (eq < 0) continue;
            String[] coords = chunk.substring(0, eq).split(",");
            if (coords.length != 3) continue;
            try {
                int x = Integer.parseInt(coords[0]);
                int y = Integer.parseInt(coords[1]);
                int z = Integer.parseInt(coords[2]);
                // An unknown block data string or a non-integer coordinate throws here, and only
                // that chunk is dropped.
                BlockData data = Bukkit.createBlockData(chunk.substring(eq + 1));
                entries.add(new Entry(x, y, z, data, null));
            } catch (Exception ex) {
                // skip malformed entries, don't fail the whole snapshot
            }
        }
        // The world name is returned as read, without checking that the world exists.
        return new CabinSnapshot(world, entries);
    }
}
