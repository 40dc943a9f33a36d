package com.calvafen.betterelevator.movement;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Shulker;

/**
 * An invisible, inert shulker placed at a block location next to the
 * elevator. Its X / Z stay pinned to the origin block's center; only its Y
 * can be moved via {@link #teleportY}.
 *
 * <p>Tagged {@link #TAG} so leftover shims can be identified.
 */
public final class WallShim {
    public static final String TAG = "betterelevator:wall_shim";

    private final Shulker entity;
    private final Location origin;

    public WallShim(Shulker entity, Location origin) {
        this.entity = entity;
        // Copied so later changes to the caller's Location cannot move the pinned X / Z.
        this.origin = origin.clone();
    }

    public Shulker entity() { return entity; }

    /** The block location this shim was spawned at. */
    public Location origin() { return origin; }

    /** Asynchronously teleport the shim to {@code (ox + 0.5, newY, oz + 0.5)}.
     *  Does nothing if the entity is no longer valid. */
    public void teleportY(double newY) {
        if (!entity.isValid()) return;
        // X / Z come from the origin block on each call, so any sideways drift is undone on the
        // next move.
        Location target = new Location(entity.getWorld(),
                origin.getBlockX() + 0.5, newY, origin.getBlockZ() + 0.5);
        entity.teleportAsync(target);
    }

    public void despawn() {
        if (entity.isValid()) entity.remove();
    }

    /**
     * Spawn a shim centered on the block at {@code wallBlockLoc}. The shim is
     * invisible, invulnerable, silent, no-AI, gravity-off, persistent, cannot
     * pick up items, has its shell closed and is attached to the face below.
     */
    public static WallShim spawn(World world, Location wallBlockLoc) {
        Location spawnLoc = wallBlockLoc.clone().add(0.5, 0.0, 0.5);
        // The configure callback runs before the shulker enters the world, so it is never briefly
        // visible or running AI.
        Shulker shulker = world.spawn(spawnLoc, Shulker.class, s -> {
            s.setAI(false);
            s.setInvulnerable(true);
            s.setInvisible(true);
            s.setSilent(true);
            s.setGravity(false);
            s.setPersistent(true);
            s.setCanPickupItems(false);
            s.setPeek(0.0f);
            s.setAttachedFace(BlockFace.DOWN);
            s.addScoreboardTag(TAG);
        });
        // Pass the unshifted block location; teleportY adds the 0.5 centering itself.
        return new WallShim(shulker, wallBlockLoc);
    }
}
