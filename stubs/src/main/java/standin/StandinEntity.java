// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import java.util.concurrent.*;
import io.papermc.paper.threadedregions.scheduler.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.util.Vector;

/** Base entity: position, velocity, flags and tags. Subclasses below are the spawnable kinds. */
public abstract class StandinEntity implements Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private volatile StandinWorld world;
    private volatile Location location;
    private volatile Vector velocity = new Vector(0, 0, 0);
    private volatile boolean valid = true;
    private boolean gravity = true, persistent, invulnerable, silent;

    StandinEntity(StandinWorld world, Location location) {
        this.world = world;
        this.location = location.clone();
    }

    static Entity create(StandinWorld world, Location loc, Class<?> type) {
        if (type.isAssignableFrom(FallingBlockEntity.class)) return new FallingBlockEntity(world, loc);
        if (type.isAssignableFrom(ZombieEntity.class)) return new ZombieEntity(world, loc);
        if (type.isAssignableFrom(ShulkerEntity.class)) return new ShulkerEntity(world, loc);
        if (type.isAssignableFrom(ItemEntity.class)) return new ItemEntity(world, loc);
        if (type.isAssignableFrom(BlockDisplayEntity.class)) return new BlockDisplayEntity(world, loc);
        // Only these five kinds can be spawned; the real server supports every spawnable entity
        // type.
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    /**
     * Adds the velocity once with no gravity, drag or collision, unlike a real server tick; the
     * gravity flag is not consulted.
     */
    void move() { location = location.clone().add(velocity.getX(), velocity.getY(), velocity.getZ()); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public StandinWorld getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to) {
        if (!valid) return CompletableFuture.completedFuture(false);
        StandinWorld target = (StandinWorld) to.getWorld();
        if (target != world) {
            world.remove(this);
            target.add(this);
            world = target;
        }
        location = to.clone();
        return CompletableFuture.completedFuture(true);
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public boolean isSilent() { return silent; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public boolean isValid() { return valid; }

    @Override public void remove() {
        valid = false;
        world.remove(this);
    }

    @Override public EntityScheduler getScheduler() { return world.server().scheduler().forEntity(this); }

    public abstract static class Living extends StandinEntity implements LivingEntity {
        /**
         * These flags are only stored and change nothing here, while on a real server they affect
         * how the mob moves, shows and picks up items.
         */
        private boolean ai = true, invisible, canPickupItems;

        Living(StandinWorld world, Location loc) { super(world, loc); }

        @Override public void setAI(boolean ai) { this.ai = ai; }
        @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
        @Override public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    }

    public static final class ZombieEntity extends Living implements Zombie {
        ZombieEntity(StandinWorld world, Location loc) { super(world, loc); }
    }

    public static final class ShulkerEntity extends Living implements Shulker {
        private float peek;
        private BlockFace attachedFace = BlockFace.DOWN;

        ShulkerEntity(StandinWorld world, Location loc) { super(world, loc); }

        @Override public void setPeek(float peek) { this.peek = peek; }
        @Override public void setAttachedFace(BlockFace face) { attachedFace = face; }
    }

    public static final class FallingBlockEntity extends StandinEntity implements FallingBlock {
        BlockData data = Material.STONE.createBlockData();
        private boolean cancelDrop, hurtEntities, dropItem = true;

        FallingBlockEntity(StandinWorld world, Location loc) { super(world, loc); }

        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public void setCancelDrop(boolean cancelDrop) { this.cancelDrop = cancelDrop; }
        @Override public void setHurtEntities(boolean hurtEntities) { this.hurtEntities = hurtEntities; }
        @Override public void setDropItem(boolean dropItem) { this.dropItem = dropItem; }
    }

    public static final class ItemEntity extends StandinEntity implements Item {
        private ItemStack stack = new ItemStack(Material.STONE);

        ItemEntity(StandinWorld world, Location loc) { super(world, loc); }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }

    public static final class BlockDisplayEntity extends StandinEntity implements BlockDisplay {
        private BlockData block = Material.AIR.createBlockData();

        BlockDisplayEntity(StandinWorld world, Location loc) { super(world, loc); }

        @Override public BlockData getBlock() { return block.clone(); }
        @Override public void setBlock(BlockData block) { this.block = block.clone(); }
    }
}
