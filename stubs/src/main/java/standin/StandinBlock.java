// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;

/** A position handle; the block itself lives in the world. */
public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    @Override public StandinWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return getBlockData().getMaterial(); }
    @Override public BlockData getBlockData() { return world.live(x, y, z).getBlockData(); }
    @Override public void setType(Material type) { setType(type, true); }
    @Override public void setType(Material type, boolean applyPhysics) { setBlockData(type.createBlockData(), applyPhysics); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * The applyPhysics flag is ignored, whereas on a real server true triggers physics updates for
     * neighbouring blocks.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.put(StandinState.create(world, x, y, z, data)); }
    @Override public BlockState getState() { return world.live(x, y, z).copy(); }

    @Override public boolean equals(Object o) { return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
}
