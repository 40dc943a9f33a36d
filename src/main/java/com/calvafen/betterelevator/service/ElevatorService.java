package com.calvafen.betterelevator.service;

import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.model.TriggerBlock;
import com.calvafen.betterelevator.movement.MovementEngine;
import com.calvafen.betterelevator.storage.StorageProvider;
import com.calvafen.betterelevator.tool.Selection;
import com.calvafen.betterelevator.util.GroupResolver;
import com.calvafen.betterelevator.util.SafeScheduler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * High-level orchestrator. Owns in-memory caches, exposes intent-level methods to commands, listeners, and GUIs.
 *
 * Storage loads, saves and deletes are async (go through {@link SafeScheduler#runAsync}).
 * In-memory mutations are thread-safe via {@link ConcurrentHashMap}.
 */
public final class ElevatorService {

    private final Plugin plugin;
    private final SafeScheduler scheduler;
    private final StorageProvider storage;
    private final MovementEngine movement;
    private final GroupResolver groups;

    private final Map<String, Elevator> byName = new ConcurrentHashMap<>();
    /** Trigger block key → elevator name, accelerates eventing lookup. */
    private final Map<String, String> triggerIndex = new ConcurrentHashMap<>();

    public ElevatorService(Plugin plugin, SafeScheduler scheduler, StorageProvider storage, MovementEngine movement, GroupResolver groups) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.storage = storage;
        this.movement = movement;
        this.groups = groups;
    }

    public void loadAllAsync(Runnable thenOnMain) {
        // storage.loadAll runs before the caches are cleared, so a load that throws leaves the
        // previous caches in place.
        scheduler.runAsync(() -> {
            try {
                Collection<Elevator> all = storage.loadAll();
                byName.clear();
                triggerIndex.clear();
                for (Elevator e : all) {
                    byName.put(e.name(), e);
                    for (TriggerBlock t : e.triggers()) triggerIndex.put(t.key(), e.name());
                }
                plugin.getLogger().info("Loaded " + byName.size() + " elevator(s) from [" + storage.name() + "]");
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load elevators: " + ex.getMessage());
            }
            // Runs whether or not the load succeeded.
            if (thenOnMain != null) scheduler.runGlobal(t -> thenOnMain.run());
        });
    }

    public void shutdown() {
        // Rides are cleaned up before storage closes. A failing close is swallowed so shutdown
        // always completes.
        movement.cleanupAll();
        try { storage.close(); } catch (Throwable ignored) {}
    }

    // ---- Query ----

    public int count() { return byName.size(); }
    /**
     * This is a live view of the cache, not a snapshot.
     */
    public Collection<Elevator> all() { return byName.values(); }
    public Elevator get(String name) { return name == null ? null : byName.get(name); }

    // ---- Mutations ----

    /** Create a new elevator from a valid selection. Records world + dims, origin offset derived from player location. */
    public Optional<Elevator> create(Player owner, String name, Selection sel) {
        // Elevator names are exact-case map keys, unlike floor names, which are matched ignoring
        // case.
        if (byName.containsKey(name)) return Optional.empty();

        GroupResolver.Limits limits = groups.resolve(owner);
        int currentOwned = countOwnedBy(owner.getUniqueId());
        if (!limits.allowsMoreElevators(currentOwned)) return Optional.empty();
        if (!limits.allowsCabinSize(sel.volume())) return Optional.empty();
        // A negative group maximum means no cap. Example: a default of 4.0 with a group cap of 2.5
        // gives 2.5; with a cap of -1 it stays 4.0.
        double bps = Math.min(plugin.getConfig().getDouble("motion.default-blocks-per-second", 4.0), limits.maxBlocksPerSecond() < 0 ? Double.MAX_VALUE : limits.maxBlocksPerSecond());

        // Reject selections that contain nothing but air.
        if (countSolidBlocksInSelection(sel) <= 0) return Optional.empty();

        Elevator e = new Elevator(name, sel.world().getName(), owner.getUniqueId(),
                System.currentTimeMillis(), sel.sizeX(), sel.sizeY(), sel.sizeZ(),
                bps);
        Location at = owner.getLocation();
        // The offset is the creator's block position relative to the selection's min corner.
        // Example: standing at (105, 64, 210) with min (100, 63, 200) gives (5, 1, 10). addFloor
        // subtracts the same offset.
        e.setOriginOffset(at.getBlockX() - sel.minX(), at.getBlockY() - sel.minY(), at.getBlockZ() - sel.minZ());
        // The first floor sits on the selection's min corner and becomes the current floor, so go
        // has a starting point straight away.
        e.floors().add(new Floor("1F", sel.minX(), sel.minY(), sel.minZ()));
        e.setCurrentFloor("1F");

        // The cache is updated before the async save, so the elevator is usable even if saving
        // later fails.
        byName.put(name, e);
        persist(e);
        return Optional.of(e);
    }

    /** Count how many non-air blocks fall within a normalized Selection. */
    private int countSolidBlocksInSelection(Selection sel) {
        World world = sel.world();
        // A missing world counts as empty, so create rejects the selection.
        if (world == null) return 0;
        int c = 0;
        for (int x = sel.minX(); x <= sel.maxX(); x++)
            for (int y = sel.minY(); y <= sel.maxY(); y++)
                for (int z = sel.minZ(); z <= sel.maxZ(); z++)
                    if (!world.getBlockAt(x, y, z).getType().isAir()) c++;
        return c;
    }

    public boolean delete(String name) {
        // Memory and the trigger index are updated at once. The storage delete is async, and a
        // failure there is only logged.
        Elevator e = byName.remove(name);
        if (e == null) return false;
        for (TriggerBlock t : e.triggers()) triggerIndex.remove(t.key());
        scheduler.runAsync(() -> {
            try { storage.delete(name); }
            catch (Exception ex) { plugin.getLogger().warning("Failed to delete elevator " + name + ": " + ex.getMessage()); }
        });
        return true;
    }

    /**
     * Register a new floor at the given stand location. The floor's anchor is the stand
     * block position minus the elevator's origin offset.
     */
    public boolean addFloor(String elevatorName, String floorName, Location standAt) {
        Elevator e = byName.get(elevatorName);
        if (e == null) return false;
        if (e.findFloor(floorName) != null) return false;
        // Example: standing at (120, 80, 210) with offset (5, 1, 10) gives anchor (115, 79, 200).
        int ax = standAt.getBlockX() - e.originOffsetX();
        int ay = standAt.getBlockY() - e.originOffsetY();
        int az = standAt.getBlockZ() - e.originOffsetZ();
        e.floors().add(new Floor(floorName, ax, ay, az));
        persist(e);
        return true;
    }

    /** Add a floor from a pre-computed anchor. */
    public boolean addFloorAtAnchor(String elevatorName, String floorName, double anchorX, double anchorY, double anchorZ) {
        Elevator e = byName.get(elevatorName);
        if (e == null) return false;
        if (e.findFloor(floorName) != null) return false;
        e.floors().add(new Floor(floorName, anchorX, anchorY, anchorZ));
        persist(e);
        return true;
    }

    /** Move an existing floor to a new anchor. Returns false if the floor is missing or the anchor is unchanged. */
    public boolean updateFloorAnchor(String elevatorName, String floorName, double anchorX, double anchorY, double anchorZ) {
        Elevator e = byName.get(elevatorName);
        if (e == null) return false;
        List<Floor> list = e.floors();
        for (int i = 0; i < list.size(); i++) {
            Floor old = list.get(i);
            // Takes the first floor whose name matches ignoring case; the stored name keeps its
            // original case.
            if (!old.name().equalsIgnoreCase(floorName)) continue;
            // This is an exact double comparison. An unchanged anchor returns false, just like a
            // missing floor.
            if (old.anchorX() == anchorX && old.anchorY() == anchorY && old.anchorZ() == anchorZ) return false; // no-op
            list.set(i, new Floor(old.name(), anchorX, anchorY, anchorZ));
            persist(e);
            return true;
        }
        return false;
    }

    /**
     * Find the first non-AIR block in the elevator's sx × sy × sz cabin box
     * at the given floor anchor. Returns the obstructing block's Location,
     * or null if everything is clear.
     */
    public Location findObstructionAt(World world, double anchorX, double anchorY, double anchorZ, int sx, int sy, int sz) {
        if (world == null) return null;
        // Anchors are floored to the block grid, and the box spans x0 to x0 + sx - 1 on each axis.
        // Blocks are checked in x, then y, then z order.
        int x0 = (int) Math.floor(anchorX);
        int y0 = (int) Math.floor(anchorY);
        int z0 = (int) Math.floor(anchorZ);
        for (int dx = 0; dx < sx; dx++) {
            for (int dy = 0; dy < sy; dy++) {
                for (int dz = 0; dz < sz; dz++) {
                    Block b = world.getBlockAt(x0 + dx, y0 + dy, z0 + dz);
                    if (!b.getType().isAir()) return b.getLocation();
                }
            }
        }
        return null;
    }

    /**
     * Walks the cabin volume of every floor of every loaded elevator, plus one
     * block on every side, and turns any {@link Material#BARRIER} block into
     * {@link Material#AIR}. Returns the number of region tasks dispatched.
     */
    public int cleanupLegacyBarriers() {
        int dispatched = 0;
        for (Elevator e : byName.values()) {
            World world = Bukkit.getWorld(e.worldName());
            if (world == null) continue;
            for (Floor f : e.floors()) {
                // This adds one block of margin on each side. Example: anchor X 10.0 with sizeX 3
                // gives x0 9 and columns 9 to 13, centred at 11.5.
                int x0 = (int) Math.floor(f.anchorX()) - 1;
                int y0 = (int) Math.floor(f.anchorY()) - 1;
                int z0 = (int) Math.floor(f.anchorZ()) - 1;
                int sx = e.sizeX(), sy = e.sizeY(), sz = e.sizeZ();
                Location center = new Location(world,
                        x0 + (sx + 2) / 2.0,
                        y0 + (sy + 2) / 2.0,
                        z0 + (sz + 2) / 2.0);
                // Each floor's box is edited on the region that owns its centre point.
                scheduler.runRegion(center, task -> {
                    int n = 0;
                    // Iterate the cabin box plus one extra block on every side.
                    for (int dx = 0; dx <= sx + 1; dx++) {
                        for (int dy = 0; dy <= sy + 1; dy++) {
                            for (int dz = 0; dz <= sz + 1; dz++) {
                                Block b = world.getBlockAt(x0 + dx, y0 + dy, z0 + dz);
                                if (b.getType() == Material.BARRIER) {
                                    // Physics is not applied, so clearing a barrier does not
                                    // update neighbouring blocks.
                                    b.setType(Material.AIR, false);
                                    n++;
                                }
                            }
                        }
                    }
                    if (n > 0) plugin.getLogger().info("Cleaned up " + n + " legacy BARRIER block(s) at " + e.name() + "/" + f.name());
                });
                // This counts scheduled tasks, not blocks removed. Removal counts only reach the
                // log once each task runs.
                dispatched++;
            }
        }
        return dispatched;
    }

    /** Result of {@link #setSpeedLevel}. */
    public record SpeedChangeResult(Status status, double bps, int maxLevel) {
        public enum Status { OK, NOT_FOUND, BAD_LEVEL, NO_LEVELS }
        /**
         * maxLevel carries levels.size() only for BAD_LEVEL; every other status reports 0.
         */
        static SpeedChangeResult ok(double bps) { return new SpeedChangeResult(Status.OK, bps, 0); }
        static SpeedChangeResult notFound(int n) { return new SpeedChangeResult(Status.NOT_FOUND, 0, n); }
        static SpeedChangeResult badLevel(int max) { return new SpeedChangeResult(Status.BAD_LEVEL, 0, max); }
        static SpeedChangeResult noLevels(int n) { return new SpeedChangeResult(Status.NO_LEVELS, 0, n); }
    }

    /** Apply speed level {@code level} from config motion.speed-levels to this
     *  elevator. Persists. Levels are 1-indexed. */
    public SpeedChangeResult setSpeedLevel(String elevatorName, int level) {
        Elevator e = byName.get(elevatorName);
        if (e == null) return SpeedChangeResult.notFound(0);
        List<Double> levels = plugin.getConfig().getDoubleList("motion.speed-levels");
        if (levels.isEmpty()) return SpeedChangeResult.noLevels(0);
        // Example: levels [2.0, 4.0, 8.0] with level 2 gives 4.0. Level 0 or 4 gives BAD_LEVEL
        // with maxLevel 3.
        if (level < 1 || level > levels.size()) return SpeedChangeResult.badLevel(levels.size());
        double bps = levels.get(level - 1);
        e.setBlocksPerSecond(bps);
        e.setSpeedLevel(level);
        persist(e);
        return SpeedChangeResult.ok(bps);
    }

    public boolean removeFloor(String elevatorName, String floorName) {
        Elevator e = byName.get(elevatorName);
        if (e == null) return false;
        // Removes every floor matching ignoring case. The current floor name is left as is, and go
        // falls back to the first floor when it no longer resolves.
        boolean removed = e.floors().removeIf(f -> f.name().equalsIgnoreCase(floorName));
        if (removed) persist(e);
        return removed;
    }

    public boolean addTrigger(String elevatorName, Location blockLoc) {
        Elevator e = byName.get(elevatorName);
        if (e == null) return false;
        TriggerBlock t = TriggerBlock.of(blockLoc);
        // A trigger block can be bound to only one elevator across the whole service.
        if (triggerIndex.containsKey(t.key())) return false; // already bound
        e.triggers().add(t);
        triggerIndex.put(t.key(), elevatorName);
        persist(e);
        return true;
    }

    public boolean removeTrigger(Location blockLoc) {
        TriggerBlock probe = TriggerBlock.of(blockLoc);
        // The index entry is dropped before the elevator is looked up.
        String elevatorName = triggerIndex.remove(probe.key());
        if (elevatorName == null) return false;
        Elevator e = byName.get(elevatorName);
        if (e == null) return false;
        e.triggers().removeIf(t -> t.key().equals(probe.key()));
        persist(e);
        return true;
    }

    public Elevator findByTrigger(Location blockLoc) {
        String name = triggerIndex.get(TriggerBlock.of(blockLoc).key());
        return name == null ? null : byName.get(name);
    }

    /** Walk the map and count elevators owned by this UUID. O(N). */
    public int countOwnedBy(UUID owner) {
        if (owner == null) return 0;
        int c = 0;
        for (Elevator e : byName.values()) {
            if (owner.equals(e.owner())) c++;
        }
        return c;
    }

    /**
     * Trigger a ride from the elevator's current floor to {@code targetFloor}.
     * Returns false if the target isn't a floor, the elevator is already running,
     * or there is no distinct starting floor.
     */
    public boolean go(Elevator e, String targetFloor) {
        if (e == null) return false;
        if (movement.isRunning(e.name())) return false;
        Floor target = e.findFloor(targetFloor);
        if (target == null) return false;
        Floor from = e.findFloor(e.currentFloor());
        // With no resolvable current floor, the ride starts from the first listed floor. A ride to
        // the same floor is refused.
        if (from == null) from = e.floors().isEmpty() ? null : e.floors().get(0);
        if (from == null || from == target) return false;
        return movement.startRide(e, from, target, finished -> {});
    }

    public MovementEngine movement() { return movement; }

    // ---- Persistence ----

    private void persist(Elevator e) {
        // Each save is a separate async task. A failure is only logged, and the in-memory change
        // stays.
        scheduler.runAsync(() -> {
            try { storage.save(e); }
            catch (Exception ex) { plugin.getLogger().warning("Failed to save elevator " + e.name() + ": " + ex.getMessage()); }
        });
    }
}
