package com.calvafen.betterelevator.movement;

import com.calvafen.betterelevator.model.CabinSnapshot;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.storage.StorageProvider;
import com.calvafen.betterelevator.util.SafeScheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * Moves an entire elevator cabin vertically at a scheduled cadence.
 *
 * <ol>
 *   <li>The cabin's blocks are captured into a snapshot and persisted.</li>
 *   <li>Each cabin block is cleared and replaced by a FallingBlock frame.</li>
 *   <li>A single <b>global</b> timer fires every tick. Each tick it:
 *   <ul>
 *     <li>updates {@code accumDeltaY} by {@code velY},</li>
 *     <li>sets each frame's vertical velocity and moves any wall shims
 *         via their entity-thread tasks,</li>
 *     <li>calls {@link PassengerTracker#applyTick} to move the passengers.</li>
 *   </ul></li>
 *   <li>On completion, {@link PassengerTracker#finalSync} is called, the
 *       frames' blocks are placed at the destination, the entities despawn,
 *       arrival and door sounds play, and the new floor is persisted.</li>
 * </ol>
 */
public final class MovementEngine {

    private final Plugin plugin;
    private final SafeScheduler scheduler;
    private final StorageProvider storage;

    /**
     * Keyed by elevator name. It is read and written from scheduler tasks and from callers of
     * forceClear and cleanupAll.
     */
    private final Map<String, ActiveRide> active = new ConcurrentHashMap<>();

    public MovementEngine(Plugin plugin, SafeScheduler scheduler, StorageProvider storage) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.storage = storage;
    }

    public boolean isRunning(String elevatorName) {
        return active.containsKey(elevatorName);
    }

    /**
     * Starts a ride. Returns {@code false} if a ride is in progress, the world
     * isn't loaded, the source cabin is empty, or the destination is obstructed.
     *
     * @param onArrive invoked once the ride finishes and the elevator is persisted
     */
    public boolean startRide(Elevator elevator, Floor from, Floor to, Consumer<Elevator> onArrive) {
        // Only one ride per elevator name.
        if (active.containsKey(elevator.name())) return false;
        World world = Bukkit.getWorld(elevator.worldName());
        if (world == null) {
            plugin.getLogger().warning("Elevator " + elevator.name() + " world '" + elevator.worldName() + "' is not loaded.");
            return false;
        }

        Location fromMin = new Location(world, from.anchorX(), from.anchorY(), from.anchorZ());
        CabinSnapshot snap = CabinSnapshot.capture(fromMin, elevator.sizeX(), elevator.sizeY(), elevator.sizeZ());
        if (snap.size() == 0) {
            plugin.getLogger().warning(String.format(
                "[%s] Source cabin is empty: scanned (%d,%d,%d) -> (%d,%d,%d) size=%dx%dx%d all air.",
                elevator.name(),
                fromMin.getBlockX(), fromMin.getBlockY(), fromMin.getBlockZ(),
                fromMin.getBlockX() + elevator.sizeX() - 1,
                fromMin.getBlockY() + elevator.sizeY() - 1,
                fromMin.getBlockZ() + elevator.sizeZ() - 1,
                elevator.sizeX(), elevator.sizeY(), elevator.sizeZ()));
            return false;
        }

        if (plugin.getConfig().getBoolean("safety.check-destination", true)) {
            Location obstruction = findObstruction(world,
                to.anchorX(), to.anchorY(), to.anchorZ(),
                elevator.sizeX(), elevator.sizeY(), elevator.sizeZ());
            if (obstruction != null) {
                plugin.getLogger().warning(String.format(
                    "[%s] Destination floor %s is obstructed: (%d,%d,%d) has %s",
                    elevator.name(), to.name(),
                    obstruction.getBlockX(), obstruction.getBlockY(), obstruction.getBlockZ(),
                    obstruction.getBlock().getType()));
                return false;
            }
        }

        // The snapshot is persisted before any source block is cleared. A save failure is only
        // logged.
        try { storage.saveSnapshot(elevator.name(), snap); }
        catch (Exception ex) { plugin.getLogger().warning("Snapshot save failed (non-fatal, continuing): " + ex.getMessage()); }

        double deltaY = to.anchorY() - from.anchorY();
        // The 0.1 floor keeps velPerTick non-zero for a non-zero deltaY. Without it, the tick
        // count would divide by zero and saturate to Integer.MAX_VALUE. At the floor, 0.1 bps is
        // 0.005 blocks per tick.
        double bps = Math.max(0.1, elevator.blocksPerSecond());
        // The sign gives the direction, and a zero deltaY gives zero velocity.
        double velPerTick = (bps / 20.0) * Math.signum(deltaY);
        // Ride length is the distance divided by the per-tick speed, rounded up, with a floor of 8
        // ticks. For example, 10 blocks at 4 blocks per second gives 0.2 per tick and 50 ticks. A
        // zero deltaY gives 0/0, which casts to 0, so the ride still lasts 8 ticks at zero
        // velocity.
        int totalTicks = Math.max(8, (int) Math.ceil(Math.abs(deltaY) / Math.abs(velPerTick)));

        BoundingBox aabb = cabinAABB(fromMin, elevator,
            plugin.getConfig().getBoolean("passengers.loose-aabb", true));

        PassengerTracker tracker = new PassengerTracker(scheduler,
            plugin.getConfig().getBoolean("passengers.carry-mobs", true),
            plugin.getConfig().getBoolean("passengers.carry-items", true),
            plugin.getConfig().getDouble("passengers.inride-friction", 0.6));
        // Passengers are captured once, from the source box.
        tracker.capture(world, aabb);

        // Optional fake walls, used only if the config flag is on and the
        // sender reports itself available.
        boolean fakeWalls = plugin.getConfig().getBoolean("passengers.fake-wall-blocks", true)
            && FakeWallSender.available();

        // Wall specs are the snapshot blocks on the cabin's outer sides: not
        // on the bottom or top layer, and with one to three horizontal
        // neighbours inside the cabin.
        List<FakeWallSender.WallSpec> wallSpecs = new ArrayList<>();
        if (fakeWalls) {
            int sx = elevator.sizeX();
            int sy = elevator.sizeY();
            int sz = elevator.sizeZ();
            boolean[][][] cabinMap = new boolean[sx][sy][sz];
            // maxY is the highest y actually present in the snapshot, not sizeY - 1. An open cabin
            // top therefore still has its top layer skipped.
            int maxY = 0;
            for (CabinSnapshot.Entry e : snap.entries()) {
                // Entries outside the cabin size aren't marked in the map, but they still count
                // toward maxY and can become specs.
                if (e.x() >= 0 && e.x() < sx && e.y() >= 0 && e.y() < sy && e.z() >= 0 && e.z() < sz) {
                    cabinMap[e.x()][e.y()][e.z()] = true;
                }
                if (e.y() > maxY) maxY = e.y();
            }
            for (CabinSnapshot.Entry e : snap.entries()) {
                if (e.y() == 0 || e.y() == maxY) continue;  // floor/ceiling
                int neighbors = 0;
                if (inCabin(cabinMap, sx, sy, sz, e.x() + 1, e.y(), e.z())) neighbors++;
                if (inCabin(cabinMap, sx, sy, sz, e.x() - 1, e.y(), e.z())) neighbors++;
                if (inCabin(cabinMap, sx, sy, sz, e.x(), e.y(), e.z() + 1)) neighbors++;
                if (inCabin(cabinMap, sx, sy, sz, e.x(), e.y(), e.z() - 1)) neighbors++;
                // A block with one to three horizontal cabin neighbours is an outer side. A corner
                // block, for example, has two.
                if (neighbors == 0 || neighbors == 4) continue;  // isolated / fully enclosed
                wallSpecs.add(new FakeWallSender.WallSpec(e.x(), e.y(), e.z(), e.blockData()));
            }
        }

        // No sender is created when no block qualifies as a wall.
        FakeWallSender fakeWallSender = (fakeWalls && !wallSpecs.isEmpty())
            ? new FakeWallSender(plugin, scheduler, world.getName(),
                fromMin.getBlockX(), fromMin.getBlockY(), fromMin.getBlockZ(),
                wallSpecs)
            : null;
        if (fakeWallSender != null) {
            // Only players captured at the start get fake walls.
            for (Player p : tracker.passengerPlayers()) fakeWallSender.addPassenger(p);
        }

        List<DisplayFrame> frames = new ArrayList<>(snap.size());
        List<WallShim> shims = new ArrayList<>(0);
        ActiveRide ride = new ActiveRide(elevator, from, to, world, frames, shims, fakeWallSender, tracker, deltaY, totalTicks, velPerTick, fromMin);

        // Clear each source block and spawn a FallingBlock in its place.
        // All region-thread (source chunks).
        for (CabinSnapshot.Entry e : snap.entries()) {
            int bx = fromMin.getBlockX() + e.x();
            int by = fromMin.getBlockY() + e.y();
            int bz = fromMin.getBlockZ() + e.z();
            Location origin = new Location(world, bx, by, bz);
            scheduler.runRegion(origin, task -> {
                // A ride that was stopped or finished before this task ran leaves the block in place.
                if (active.get(elevator.name()) != ride) return;
                Block b = world.getBlockAt(bx, by, bz);
                // Physics is off so neighbouring blocks aren't updated by the removal before the
                // frame spawns.
                b.setType(Material.AIR, false);
                FallingBlock fb = DisplayFrame.spawn(world, origin, e.blockData());
                // Region tasks for different chunks add to this list concurrently, so every access
                // to it locks the list itself.
                synchronized (frames) {
                    frames.add(new DisplayFrame(fb, origin, e.blockData(), e.blockState()));
                }
            });
        }

        // The ride is registered before any frame exists, so isRunning and forceClear see it at
        // once. ride.task stays null until scheduleStart launches the timer.
        active.put(elevator.name(), ride);

        int expectedFrames = snap.size();
        scheduleStart(frames, expectedFrames, 0, () -> {
            // A ride stopped before its start is not started.
            if (active.get(elevator.name()) != ride) return;
            tracker.disableGravity();
            playSound(world, fromMin, "door-close");
            ride.task = scheduler.runGlobalTimer(
                task -> tick(task, ride, onArrive), 1L, 1L);
        });

        return true;
    }

    /** Play a config-described sound at a world location. No-op if
     *  {@code sounds.<configKey>.key} is blank. */
    private void playSound(World world, Location at, String configKey) {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("sounds." + configKey);
        if (sec == null) return;
        String key = sec.getString("key", "");
        // A missing section or a blank key plays nothing.
        if (key.isBlank()) return;
        float volume = (float) sec.getDouble("volume", 1.0);
        float pitch = (float) sec.getDouble("pitch", 1.0);
        try {
            world.playSound(Sound.sound(
                Key.key(key),
                Sound.Source.BLOCK,
                volume, pitch), at.getX(), at.getY(), at.getZ());
        } catch (Throwable t) {
            plugin.getLogger().warning("Invalid sound key '" + key + "' (" + t.getMessage() + ")");
        }
    }

    // ─── tick helpers ──────────────────────────────────────────────────────

    private void scheduleStart(List<DisplayFrame> frames, int expected, int waited, Runnable onStarted) {
        int maxWait = 100;
        scheduler.runGlobalDelayed(task -> {
            int now;
            synchronized (frames) { now = frames.size(); }
            // The frames are spawned by region tasks that haven't run yet, so this re-polls once
            // per tick for up to 100 retries. After that it starts with whatever frames exist,
            // because tick() and finishRide only act on frames already in the list.
            if (now < expected && waited < maxWait) {
                scheduleStart(frames, expected, waited + 1, onStarted);
                return;
            }
            if (now < expected) {
                plugin.getLogger().warning("Only " + now + "/" + expected
                    + " FallingBlock(s) spawned before timeout — starting anyway.");
            }
            if (onStarted != null) onStarted.run();
        }, 1L);
    }

    /**
     * Runs every tick on the <em>global</em> region thread. Cheap — per-entity
     * position updates are enqueued back onto each entity's own region.
     */
    private void tick(ScheduledTask task, ActiveRide ride, Consumer<Elevator> onArrive) {
        try {
            ride.tick++;
            double velY = ride.velPerTick;
            ride.accumDeltaY += velY;

            // 1) Move each per-block FallingBlock by setting its vertical velocity.
            synchronized (ride.frames) {
                for (DisplayFrame f : ride.frames) {
                    // The global timer only dispatches work. Velocity is set again every tick on
                    // each entity's own thread.
                    scheduler.runEntity(f.display(), () -> f.setVelocityY(velY));
                }
            }

            // 2) Wall shims follow the accumulated offset.
            synchronized (ride.shims) {
                for (WallShim s : ride.shims) {
                    // The shim position is recomputed from its origin plus the total offset, not
                    // incremented, so a delayed task can't accumulate drift.
                    double newY = s.origin().getY() + ride.accumDeltaY;
                    scheduler.runEntity(s.entity(), () -> s.teleportY(newY));
                }
            }

            // 3) Passengers
            ride.tracker.applyTick(velY, ride.accumDeltaY);

            // 3b) Optional fake walls, placed a configurable number of ticks
            //     ahead of the cabin's current offset.
            if (ride.fakeWalls != null) {
                double lookaheadTicks = plugin.getConfig().getDouble(
                    "passengers.fake-wall-lookahead-ticks", 2.0);
                // The walls lead the cabin. For example, 0.2 per tick with a 2-tick lookahead puts
                // them 0.4 blocks ahead of accumDeltaY.
                ride.fakeWalls.update(ride.accumDeltaY + ride.velPerTick * lookaheadTicks);
            }

            // 4) Periodic looping sound while moving. Fires every configured
            //    interval ticks while the ride is in flight.
            int loopInterval = Math.max(1, plugin.getConfig().getInt("sounds.moving-loop.interval-ticks", 20));
            if (ride.tick % loopInterval == 0) {
                Location at = new Location(ride.world,
                    ride.fromMin.getX() + ride.elevator.sizeX() / 2.0,
                    ride.fromMin.getY() + ride.accumDeltaY,
                    ride.fromMin.getZ() + ride.elevator.sizeZ() / 2.0);
                playSound(ride.world, at, "moving-loop");
            }

            // tick reaches totalTicks exactly once. The timer is cancelled before finishRide so no
            // further ticks run.
            if (ride.tick >= ride.totalTicks) {
                task.cancel();
                finishRide(ride, onArrive);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[" + ride.elevator.name() + "] tick exception, forcing cleanup: " + t);
            try { task.cancel(); } catch (Throwable ignored) {}
            forceClear(ride.elevator.name());
        }
    }

    private void finishRide(ActiveRide ride, Consumer<Elevator> onArrive) {
        // (1) Final passenger sync.
        ride.tracker.finalSync(ride.deltaY);

        // (2) Zero the velocities of the FallingBlocks so they become
        //     stationary. Each on its own entity thread.
        synchronized (ride.frames) {
            for (DisplayFrame f : ride.frames) {
                scheduler.runEntity(f.display(), () -> f.setVelocityY(0.0));
            }
        }
        // Kick off the arrival + door-open sounds at the destination shaft.
        Location arriveAt = new Location(ride.world,
            ride.to.anchorX() + ride.elevator.sizeX() / 2.0,
            ride.to.anchorY(),
            ride.to.anchorZ() + ride.elevator.sizeZ() / 2.0);
        playSound(ride.world, arriveAt, "arrive");
        // A configured delay of 0 still plays the door-open sound one tick later.
        int doorOpenDelay = Math.max(0, plugin.getConfig().getInt("sounds.door-open.delay-ticks", 8));
        scheduler.runGlobalDelayed(t -> playSound(ride.world, arriveAt, "door-open"),
            Math.max(1, doorOpenDelay));

        // (3) For each frame, reconstruct the real block at the target, then
        //     despawn the FallingBlock. Done on region threads for the target
        //     chunks; FallingBlock despawn runs via its own entity thread.
        World world = ride.world;
        // The target base is the rounded destination anchor, and each block keeps its offset from
        // fromMin. For example, a source block at (105,64,200) with fromMin (100,60,200) and
        // target anchor (100,80,200) is placed at (105,84,200).
        int targetBaseY = (int) Math.round(ride.to.anchorY());
        int targetBaseX = (int) Math.round(ride.to.anchorX());
        int targetBaseZ = (int) Math.round(ride.to.anchorZ());
        synchronized (ride.frames) {
            for (DisplayFrame f : ride.frames) {
                Location src = f.origin();
                int dx = src.getBlockX() - ride.fromMin.getBlockX();
                int dy = src.getBlockY() - ride.fromMin.getBlockY();
                int dz = src.getBlockZ() - ride.fromMin.getBlockZ();
                Location to = new Location(world, targetBaseX + dx, targetBaseY + dy, targetBaseZ + dz);
                BlockData data = f.blockData();
                BlockState state = f.blockState();
                scheduler.runRegion(to, task -> {
                    Block b = world.getBlockAt(to.getBlockX(), to.getBlockY(), to.getBlockZ());
                    // Place without applying physics.
                    b.setBlockData(data, false);
                    applyBlockState(b, state);
                    // Despawn the display frame on its own entity thread.
                    scheduler.runEntity(f.display(), f::despawn);
                });
            }
        }

        // (4) Despawn shims.
        synchronized (ride.shims) {
            for (WallShim s : ride.shims) {
                scheduler.runEntity(s.entity(), s::despawn);
            }
        }
        // (4b) Remove the fake-wall blocks.
        if (ride.fakeWalls != null) ride.fakeWalls.clear();

        // (5) Persist the new floor + clear snapshot.
        ride.elevator.setCurrentFloor(ride.to.name());
        try {
            storage.clearSnapshot(ride.elevator.name());
            storage.save(ride.elevator);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to persist elevator after arrival: " + ex.getMessage());
        }

        // The ride is removed before onArrive runs, so the callback can start a new ride for the
        // same elevator.
        active.remove(ride.elevator.name());
        if (onArrive != null) onArrive.accept(ride.elevator);
    }

    /**
     * Emergency cleanup + rollback of an active ride. Returns {@code false}
     * if no ride is active for the elevator.
     *
     * <ul>
     *   <li>Each {@link DisplayFrame} puts its stored BlockData + state
     *       back at its origin and despawns the FallingBlock.</li>
     *   <li>Wall shims despawn and fake walls are cleared.</li>
     *   <li>Passengers are handed back at their boarding height with
     *       {@link PassengerTracker#finalSync} (delta 0).</li>
     * </ul>
     * The snapshot is then cleared and the elevator record untouched.
     */
    public boolean forceClear(String elevatorName) {
        // The atomic remove makes forceClear run at most once per ride. A second call, or a call
        // after finishRide, returns false.
        ActiveRide ride = active.remove(elevatorName);
        if (ride == null) return false;

        if (ride.task != null) { try { ride.task.cancel(); } catch (Throwable ignored) {} }

        // Return blocks to origin; FallingBlocks despawn.
        synchronized (ride.frames) {
            for (DisplayFrame f : ride.frames) {
                BlockData data = f.blockData();
                BlockState state = f.blockState();
                Location origin = f.origin();
                scheduler.runRegion(origin, task -> {
                    Block b = origin.getBlock();
                    // Blocks are restored at their origin, and the elevator's current floor is never
                    // changed on this path.
                    b.setBlockData(data, false);
                    applyBlockState(b, state);
                    scheduler.runEntity(f.display(), f::despawn);
                });
            }
        }
        for (WallShim s : ride.shims) {
            scheduler.runEntity(s.entity(), s::despawn);
        }
        if (ride.fakeWalls != null) ride.fakeWalls.clear();
        ride.tracker.finalSync(0.0);

        try { storage.clearSnapshot(elevatorName); } catch (Exception ignored) {}
        return true;
    }

    /**
     * Schedules removal of leftover tagged cabin entities (FallingBlocks,
     * BlockDisplays, Shulkers) in every loaded world. Returns the number of
     * candidate entities checked.
     */
    public int cleanupOrphanFrames() {
        int dispatched = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                // Only these three entity types are checked. Tags are read later on the entity
                // thread.
                if (!(e instanceof FallingBlock || e instanceof BlockDisplay || e instanceof Shulker)) continue;
                // Tag info is only safe to query/remove from the entity thread.
                scheduler.runEntity(e, () -> {
                    if (!e.isValid()) return;
                    Set<String> tags = e.getScoreboardTags();
                    if (tags.contains(DisplayFrame.TAG)
                            || tags.contains(DisplayFrame.LEGACY_TAG)
                            || tags.contains(WallShim.TAG)) {
                        e.remove();
                    }
                });
                // The count is of dispatched checks, not of removals, since removal happens
                // asynchronously.
                dispatched++;
            }
        }
        return dispatched;
    }

    /**
     * Gives a player their gravity back when an active ride carries them, for a player who leaves
     * mid-ride: the ride's own finish skips a player who is gone.
     */
    public void releasePlayer(Player player) {
        for (ActiveRide r : active.values()) if (r.tracker.isTracking(player)) player.setGravity(true);
    }

    /** Same as {@link #forceClear} but for every active ride. */
    public void cleanupAll() {
        // The values are copied first because forceClear removes entries from the map during the
        // loop.
        for (ActiveRide r : new ArrayList<>(active.values())) forceClear(r.elevator.name());
    }

    /** Copies sign text, container contents, lectern page, custom name and PDC from {@code source} into {@code dest}. */
    private static void applyBlockState(Block dest, BlockState source) {
        if (source == null) return;
        BlockState destState = dest.getState();

        // A sign returns early. Other kinds fall through, so a named container gets both its
        // inventory and its name copied.
        if (source instanceof Sign srcSign && destState instanceof Sign destSign) {
            for (Side side : Side.values()) {
                SignSide srcSide = srcSign.getSide(side);
                SignSide destSide = destSign.getSide(side);
                List<Component> lines = srcSide.lines();
                // Lines are copied by index on both the front and back sides.
                for (int i = 0; i < lines.size(); i++) destSide.line(i, lines.get(i));
                destSide.setGlowingText(srcSide.isGlowingText());
            }
            destSign.setWaxed(srcSign.isWaxed());
            copyPdc(srcSign, destSign);
            // Forced update without physics, matching the data placement.
            destSign.update(true, false);
            return;
        }

        if (source instanceof InventoryHolder srcHolder && destState instanceof InventoryHolder destHolder) {
            try {
                // A failed inventory copy is ignored so the rest of the state is still applied.
                destHolder.getInventory().setContents(srcHolder.getInventory().getContents());
            } catch (Throwable ignored) {}
            if (source instanceof PersistentDataHolder && destState instanceof PersistentDataHolder) copyPdc(source, destState);
            destState.update(true, false);
        }

        if (source instanceof Lectern srcL && destState instanceof Lectern destL) {
            destL.getInventory().setContents(srcL.getInventory().getContents());
            destL.setPage(srcL.getPage());
            copyPdc(srcL, destL);
            destL.update(true, false);
        }

        // Names (Nameable)
        if (source instanceof Nameable srcN && destState instanceof Nameable destN) {
            // Only a non-null custom name is copied. A null name leaves the destination's name as
            // it is.
            if (srcN.customName() != null) {
                destN.customName(srcN.customName());
                destState.update(true, false);
            }
        }
    }

    private static void copyPdc(Object src, Object dest) {
        if (!(src instanceof PersistentDataHolder s) || !(dest instanceof PersistentDataHolder d)) return;
        try {
            PersistentDataContainer source = s.getPersistentDataContainer();
            PersistentDataContainer target = d.getPersistentDataContainer();
            // Existing keys in the target are overwritten.
            source.copyTo(target, true);
        } catch (Throwable ignored) {}
    }

    // ─── helpers ───────────────────────────────────────────────────────────

    /** Returns the first non-air block in the AABB starting at the anchor, or null. */
    private static Location findObstruction(World world, double anchorX, double anchorY, double anchorZ, int sx, int sy, int sz) {
        if (world == null) return null;
        // The anchor is floored here, but finishRide rounds it, so these agree only for
        // whole-number anchors.
        int x0 = (int) Math.floor(anchorX);
        int y0 = (int) Math.floor(anchorY);
        int z0 = (int) Math.floor(anchorZ);
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    Block b = world.getBlockAt(x0 + x, y0 + y, z0 + z);
                    // Any non-air block counts, liquids included. The first hit in x, y, z order
                    // is returned.
                    if (!b.getType().isAir()) return b.getLocation();
                }
            }
        }
        return null;
    }

    private static boolean inCabin(boolean[][][] map, int sx, int sy, int sz, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return false;
        return map[x][y][z];
    }

    private BoundingBox cabinAABB(Location min, Elevator e, boolean loose) {
        double minX = min.getX();
        double minY = min.getY();
        double minZ = min.getZ();
        double maxX = minX + e.sizeX();
        double maxY = minY + e.sizeY();
        double maxZ = minZ + e.sizeZ();
        if (loose) return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        // Tight box: it runs from the cabin's top layer to one block above it. For example, sizeY
        // 4 at minY 60 gives y 63 to 65. The loose box covers 60 to 64.
        return new BoundingBox(minX, minY + (e.sizeY() - 1), minZ, maxX, maxY + 1, maxZ);
    }

    private static final class ActiveRide {
        final Elevator elevator;
        final Floor from;
        final Floor to;
        final World world;
        final List<DisplayFrame> frames;
        final List<WallShim> shims;
        final FakeWallSender fakeWalls;
        final PassengerTracker tracker;
        final double deltaY;
        final int totalTicks;
        final double velPerTick;
        final Location fromMin;
        int tick = 0;
        double accumDeltaY = 0.0;
        ScheduledTask task;

        ActiveRide(Elevator elevator, Floor from, Floor to, World world,
                   List<DisplayFrame> frames, List<WallShim> shims,
                   FakeWallSender fakeWalls,
                   PassengerTracker tracker,
                   double deltaY, int totalTicks, double velPerTick, Location fromMin) {
            this.elevator = elevator; this.from = from; this.to = to; this.world = world;
            this.frames = frames; this.shims = shims; this.fakeWalls = fakeWalls;
            this.tracker = tracker;
            this.deltaY = deltaY; this.totalTicks = totalTicks; this.velPerTick = velPerTick;
            this.fromMin = fromMin;
        }
    }
}
