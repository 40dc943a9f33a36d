package com.calvafen.betterelevator.movement;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedBlockData;
import com.calvafen.betterelevator.util.SafeScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Sends per-player fake BLOCK_CHANGE packets carrying the cabin's wall blocks
 * at their shifted position during motion, so passengers see the walls move
 * with them.
 */
public final class FakeWallSender {

    /**
     * Only checks that the plugin is installed. The constructor calls ProtocolLibrary, so build an
     * instance only when this is true.
     */
    public static boolean available() {
        return Bukkit.getPluginManager().getPlugin("ProtocolLib") != null;
    }

    /**
     * Per-wall-block metadata: the block's offset relative to the cabin's
     * origin and the BlockData to show to each passenger.
     */
    public record WallSpec(int dx, int dy, int dz, BlockData blockData) {}

    private final Plugin plugin;
    private final SafeScheduler scheduler;
    private final ProtocolManager pm;
    private final String worldName;
    private final int originX, originY, originZ;
    private final List<WallSpec> walls;
    private final List<Player> passengers = new ArrayList<>();
    private final Map<UUID, Set<Pos>> sentPositions = new HashMap<>();
    /**
     * Sentinel value so the first update always sends, for any realistic delta.
     */
    private int lastIntDeltaY = Integer.MIN_VALUE;

    public FakeWallSender(Plugin plugin,
                          SafeScheduler scheduler,
                          String worldName,
                          int originX, int originY, int originZ,
                          List<WallSpec> walls) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.pm = ProtocolLibrary.getProtocolManager();
        this.worldName = worldName;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.walls = walls;
    }

    public void addPassenger(Player p) {
        // Adding the same player twice lists them twice and replaces their sent set with an empty
        // one.
        passengers.add(p);
        sentPositions.put(p.getUniqueId(), new HashSet<>());
    }

    /**
     * Incrementally advance fake walls to match the given accumulated Y delta.
     * Sends BLOCK_CHANGEs only for positions not previously sent to the
     * player, and nothing when the rounded delta has not changed.
     */
    public void update(double accumDeltaY) {
        // Rounds to whole blocks with halves going up: 2.4 gives 2, 2.5 gives 3, -2.5 gives -2.
        int intDelta = (int) Math.round(accumDeltaY);
        if (intDelta == lastIntDeltaY) return;
        lastIntDeltaY = intDelta;

        for (Player p : passengers) {
            // Skipped players keep their sent set as it is.
            if (!p.isOnline() || !p.getWorld().getName().equals(worldName)) continue;
            Set<Pos> sent = sentPositions.get(p.getUniqueId());
            for (WallSpec wall : walls) {
                Pos pos = new Pos(originX + wall.dx,
                                  originY + wall.dy + intDelta,
                                  originZ + wall.dz);
                // The set only grows. Positions from earlier deltas stay fake until clear, and
                // returning to an earlier delta sends nothing for positions already sent.
                if (sent.add(pos)) {
                    send(p, pos, WrappedBlockData.createData(wall.blockData));
                }
            }
        }
    }

    /**
     * Remove all fake blocks by sending AIR at each previously-affected
     * position, then resending the real server block where it is not air.
     * The live block is sampled on the region thread owning that position.
     */
    public void clear() {
        // If the world is not loaded this is null, and only AIR is sent.
        World world = Bukkit.getWorld(worldName);
        for (Player p : passengers) {
            if (!p.isOnline()) continue;
            Set<Pos> sent = sentPositions.get(p.getUniqueId());
            if (sent == null) continue;
            for (Pos pos : sent) {
                // First send AIR to instantly remove the fake visual.
                send(p, pos, WrappedBlockData.createData(Material.AIR));
                // Then resend the real server block. Marshal through the
                // regional scheduler because block reads from another thread
                // are unsafe.
                if (world != null) {
                    Location loc = new Location(world, pos.x, pos.y, pos.z);
                    // Runs later on the region thread, after this loop and after
                    // sentPositions.clear(). p and pos are captured per iteration.
                    scheduler.runRegion(loc, t -> {
                        try {
                            BlockData data = world.getBlockAt(pos.x, pos.y, pos.z).getBlockData();
                            // AIR was already sent for this position, so only non-air blocks need
                            // resending.
                            if (data.getMaterial() != Material.AIR) {
                                send(p, pos, WrappedBlockData.createData(data));
                            }
                        } catch (Throwable ignored) {}
                    });
                }
            }
        }
        // Empties the sets for all players, while the passengers list is kept.
        sentPositions.clear();
    }

    /**
     * Errors are logged per packet rather than thrown, so one failure doesn't stop the loops that
     * call this.
     */
    private void send(Player p, Pos pos, WrappedBlockData data) {
        try {
            PacketContainer packet = pm.createPacket(PacketType.Play.Server.BLOCK_CHANGE);
            packet.getBlockPositionModifier().write(0,
                new BlockPosition(pos.x, pos.y, pos.z));
            packet.getBlockData().write(0, data);
            pm.sendServerPacket(p, packet);
        } catch (Throwable t) {
            plugin.getLogger().warning("Fake block packet failed at "
                + pos.x + "," + pos.y + "," + pos.z + ": " + t.getMessage());
        }
    }

    /**
     * Record equality is what lets the HashSet in update skip positions already sent.
     */
    private record Pos(int x, int y, int z) {}
}
