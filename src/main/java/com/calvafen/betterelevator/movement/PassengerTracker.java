package com.calvafen.betterelevator.movement;

import com.calvafen.betterelevator.util.SafeScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Captures the entities inside a cabin's bounding box and carries them along
 * with the ride.
 *
 * Players are always captured; mobs and dropped items only when enabled.
 * Per tick, players are pushed with a velocity (vertical cabin speed plus a
 * damped share of their own horizontal movement), while mobs / items are
 * teleported to {@code initialY + accumulatedDeltaY}. After the ride every
 * passenger is snapped to its final Y and player gravity is restored.
 */
public final class PassengerTracker {
    private final SafeScheduler scheduler;
    private final boolean carryMobs;
    private final boolean carryItems;
    private final double inrideFriction;

    /** Per-passenger capture record. {@code initialY} is the entity's Y at
     *  the moment we boarded it; the cabin step adds a per-tick delta on
     *  top. X / Z pin to whatever the entity reports at apply time so the
     *  mob can shove sideways mid-ride without being yanked back. */
    public record Passenger(Entity entity, double initialY) {
        public boolean alive() { return entity.isValid(); }
    }

    private final List<Passenger> passengers = new ArrayList<>();
    /** UUIDs of every entity captured into this tracker, used by
     *  {@link #isTracking}. */
    private final Set<UUID> tracked = new HashSet<>();
    /** Last-tick player location, used to derive horizontal delta so we
     *  can reconstruct the 'player wanted to walk' vector and damp it by
     *  the inride friction. Keyed on player UUID. */
    private final Map<UUID, Location> lastPositions = new HashMap<>();

    public PassengerTracker(SafeScheduler scheduler, boolean carryMobs, boolean carryItems, double inrideFriction) {
        this.scheduler = scheduler;
        this.carryMobs = carryMobs;
        this.carryItems = carryItems;
        // Clamp to [0, 1] defensively — a stray config value should never
        // accelerate or reverse the player's intent.
        this.inrideFriction = Math.max(0.0, Math.min(1.0, inrideFriction));
    }

    /**
     * Appends to whatever earlier calls gathered. Call it before the cabin moves, because each
     * passenger's Y baseline is read here.
     */
    public void capture(World world, BoundingBox box) {
        Collection<Entity> entities = world.getNearbyEntities(box);
        for (Entity e : entities) {
            if (!shouldCarry(e)) continue;
            // The baseline is the entity's own Y, not the cabin floor, so every passenger keeps
            // its height relative to the cabin.
            passengers.add(new Passenger(e, e.getLocation().getY()));
            tracked.add(e.getUniqueId());
        }
    }

    /** Kill gravity on every captured player, scheduled on each player's
     *  own entity scheduler. Non-player passengers keep their gravity —
     *  the per-tick Y teleport overrides it. */
    public void disableGravity() {
        for (Passenger p : passengers) {
            if (!p.alive()) continue;
            if (p.entity instanceof Player player) {
                scheduler.runEntity(player, () -> {
                    if (player.isValid()) player.setGravity(false);
                });
            }
        }
    }

    /** Per-tick propulsion. Players get a velocity of {@code velY} upward
     *  plus a damped share of their own horizontal movement; mobs / items
     *  are teleported to {@code initialY + accumDeltaY} with X / Z and
     *  rotation preserved. Dead entries are removed during iteration. */
    public void applyTick(double velY, double accumDeltaY) {
        Iterator<Passenger> iter = passengers.iterator();
        while (iter.hasNext()) {
            Passenger p = iter.next();
            // Pruning all three structures keeps isTracking and lastPositions in step with the
            // list. Only entities found invalid at this point are dropped.
            if (!p.alive()) { tracked.remove(p.entity.getUniqueId()); lastPositions.remove(p.entity.getUniqueId()); iter.remove(); continue; }
            Entity e = p.entity;
            scheduler.runEntity(e, () -> {
                if (!e.isValid()) return;
                if (e instanceof Player player) {
                    // In-ride friction: preserve only `inrideFriction` of
                    // the player's own horizontal walking intent, derived
                    // from this-tick vs last-tick player location.
                    // friction=1 keeps the full movement, friction=0 keeps
                    // none of it.
                    Location now = player.getLocation();
                    Location last = lastPositions.get(player.getUniqueId());
                    double dx = 0.0, dz = 0.0;
                    // A player gets no horizontal carry on their first tick or after a world
                    // change. Example: moving 0.4 blocks in X since the last tick with friction
                    // 0.5 gives dx 0.2.
                    if (last != null && last.getWorld().equals(now.getWorld())) {
                        dx = (now.getX() - last.getX()) * inrideFriction;
                        dz = (now.getZ() - last.getZ()) * inrideFriction;
                    }
                    // Keep a copy so the next tick measures against this tick's position.
                    lastPositions.put(player.getUniqueId(), now.clone());
                    player.setVelocity(new Vector(dx, velY, dz));
                } else {
                    // Mobs / items: teleported to the cabin's current Y offset.
                    Location now = e.getLocation();
                    // The target is absolute from the baseline rather than a step from the current
                    // Y, so a skipped or late teleport does not add up. Example: initialY 64.0
                    // with accumDeltaY 3.5 gives 67.5.
                    Location target = new Location(now.getWorld(), now.getX(), p.initialY + accumDeltaY, now.getZ(), now.getYaw(), now.getPitch());
                    e.teleportAsync(target);
                }
            });
        }
    }

    /** Snap every alive passenger to {@code initialY + totalDeltaY} and
     *  restore player gravity. Called once after the cabin stops. */
    public void finalSync(double totalDeltaY) {
        for (Passenger p : passengers) {
            if (!p.alive()) continue;
            Entity e = p.entity;
            scheduler.runEntity(e, () -> {
                if (!e.isValid()) return;
                if (e instanceof Player player) player.setGravity(true);
                Location now = e.getLocation();
                Location target = new Location(now.getWorld(),
                        now.getX(), p.initialY + totalDeltaY, now.getZ(),
                        now.getYaw(), now.getPitch());
                e.teleportAsync(target);
                // Clear any leftover vertical velocity from the run.
                Vector v = e.getVelocity();
                // Horizontal velocity is kept; only the upward push from applyTick is cancelled.
                e.setVelocity(new Vector(v.getX(), 0.0, v.getZ()));
            });
        }
        // The passenger list and tracked set are left as they are, so isTracking still answers
        // true after the ride. Only the walking baseline is reset, so a new ride's first tick
        // carries no horizontal delta.
        lastPositions.clear();
    }

    /** True if {@code e} was captured into this tracker's passenger list. */
    public boolean isTracking(Entity e) { return tracked.contains(e.getUniqueId()); }

    /**
     * Counts entries not yet pruned, which may include entities that became invalid since the last
     * applyTick.
     */
    public int size() { return passengers.size(); }

    /** The players among the captured passengers. */
    public List<Player> passengerPlayers() {
        List<Player> out = new ArrayList<>();
        // Players are not filtered by validity here.
        for (Passenger p : passengers) {
            if (p.entity instanceof Player pl) out.add(pl);
        }
        return out;
    }

    private boolean shouldCarry(Entity e) {
        // Players are carried regardless of both flags. Entities that are neither players, mobs
        // nor items are never carried.
        if (e instanceof Player) return true;
        if (e instanceof Mob && carryMobs) return true;
        if (e instanceof Item && carryItems) return true;
        return false;
    }
}
