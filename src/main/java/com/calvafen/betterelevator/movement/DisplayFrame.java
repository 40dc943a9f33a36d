package com.calvafen.betterelevator.movement;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.util.Vector;

/**
 * Visual representation of one cabin block during motion, rendered as a
 * gravity-less FallingBlock entity.
 */
public final class DisplayFrame {

    /**
     * Added to every spawned cabin entity so those entities can be found by tag.
     */
    public static final String TAG = "betterelevator:cabin_block";
    public static final String LEGACY_TAG = "betterelevator:display_frame";

    private final FallingBlock entity;
    private final Location origin;
    private final BlockData blockData;
    private final BlockState blockState;

    public DisplayFrame(FallingBlock entity, Location origin, BlockData blockData, BlockState blockState) {
        this.entity = entity;
        // Cloned so later changes to the caller's Location don't move this origin.
        this.origin = origin.clone();
        this.blockData = blockData;
        this.blockState = blockState;
    }

    public FallingBlock display() { return entity; }
    public Location origin() { return origin; }
    public BlockData blockData() { return blockData; }
    public BlockState blockState() { return blockState; }

    public void setVelocityY(double velY) {
        // Skipped once the entity has been removed or is otherwise invalid.
        if (!entity.isValid()) return;
        Vector vel = entity.getVelocity();
        // Only Y is replaced; the current X and Z velocity are kept.
        entity.setVelocity(vel.setY(velY));
    }

    public void despawn() {
        if (entity.isValid()) entity.remove();
    }

    /**
     * Spawn a single visual frame holding one cabin block.
     * Position is the integer block position; the falling block entity
     * spawns at +0.5 on X and Z so it is centred on the block grid.
     */
    public static FallingBlock spawn(World world, Location loc, BlockData blockData) {
        // Block (10,64,-3) spawns at (10.5,64,-2.5).
        Location spawnLoc = loc.clone().add(0.5, 0.0, 0.5);
        FallingBlock fb = world.spawnFallingBlock(spawnLoc, blockData);
        // With gravity off, the entity stays in place unless a velocity is set.
        fb.setGravity(false);
        // No drop and no item, so the entity never leaves a block or item behind.
        fb.setCancelDrop(true);
        fb.setHurtEntities(false);
        fb.setDropItem(false);
        // Persistent, so the entity is kept across chunk unloads.
        fb.setPersistent(true);
        fb.setInvulnerable(true);
        fb.setSilent(true);
        fb.addScoreboardTag(TAG);
        return fb;
    }
}
