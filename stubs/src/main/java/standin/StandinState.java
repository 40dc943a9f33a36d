// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.block.sign.*;
import org.bukkit.inventory.*;
import org.bukkit.persistence.*;

/**
 * A block with its tile data. The world keeps one live instance per non-air position;
 * Block.getState() hands out copies and update() stores a copy back.
 */
public class StandinState implements BlockState, Cloneable {
    final StandinWorld world;
    final int x, y, z;
    private StandinBlockData data;

    StandinState(StandinWorld world, int x, int y, int z, BlockData data) {
        this.world = world; this.x = x; this.y = y; this.z = z;
        this.data = (StandinBlockData) data.clone();
    }

    static StandinState create(StandinWorld world, int x, int y, int z, BlockData data) {
        Material m = data.getMaterial();
        // Only signs, chests and lecterns get tile states here. Other block entities, such as
        // barrels or furnaces, get a plain state with no persistent data container, unlike Paper.
        if (m.name().endsWith("_SIGN")) return new SignState(world, x, y, z, data);
        if (m == Material.CHEST) return new ChestState(world, x, y, z, data);
        if (m == Material.LECTERN) return new LecternState(world, x, y, z, data);
        return new StandinState(world, x, y, z, data);
    }

    StandinState copy() {
        try {
            StandinState c = (StandinState) super.clone();
            c.data = data.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public Block getBlock() { return world.getBlockAt(x, y, z); }
    @Override public StandinWorld getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public boolean update() { return update(false, true); }

    /**
     * applyPhysics is ignored and no neighbour updates happen; a copy of this state simply
     * replaces the live one.
     */
    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!force && world.live(x, y, z).getType() != getType()) return false;
        world.put(copy());
        return true;
    }

    abstract static class Tile extends StandinState implements TileState {
        private StandinPdc pdc = new StandinPdc();

        Tile(StandinWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }

        @Override Tile copy() {
            Tile c = (Tile) super.copy();
            c.pdc = pdc.copy();
            return c;
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    }

    public static final class SignState extends Tile implements Sign {
        private SideText front = new SideText();
        private SideText back = new SideText();
        private boolean waxed;

        SignState(StandinWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }

        @Override SignState copy() {
            SignState c = (SignState) super.copy();
            c.front = front.copy();
            c.back = back.copy();
            return c;
        }

        @Override public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }
        @Override public boolean isWaxed() { return waxed; }
        @Override public void setWaxed(boolean waxed) { this.waxed = waxed; }
    }

    static final class SideText implements SignSide {
        private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
        private boolean glowing;

        SideText copy() {
            SideText c = new SideText();
            System.arraycopy(lines, 0, c.lines, 0, 4);
            c.glowing = glowing;
            return c;
        }

        @Override public List<Component> lines() { return List.of(lines); }
        @Override public Component line(int index) { return lines[index]; }
        @Override public void line(int index, Component line) { lines[index] = line; }
        @Override public boolean isGlowingText() { return glowing; }
        @Override public void setGlowingText(boolean glowing) { this.glowing = glowing; }
    }

    /** A tile with an inventory of a fixed size, copied with the state. */
    abstract static class InventoryTile extends Tile implements InventoryHolder {
        private StandinInventory inventory;

        InventoryTile(StandinWorld world, int x, int y, int z, BlockData data, int size) {
            super(world, x, y, z, data);
            inventory = new StandinInventory(this, size, null);
        }

        @Override InventoryTile copy() {
            InventoryTile c = (InventoryTile) super.copy();
            c.inventory = inventory.copyFor(c);
            return c;
        }

        @Override public StandinInventory getInventory() { return inventory; }
    }

    public static final class ChestState extends InventoryTile implements Chest {
        private Component customName;

        /**
         * This is always a 27-slot single chest. Two chests side by side are not joined into a
         * 54-slot double-chest inventory as they are in Paper.
         */
        ChestState(StandinWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data, 27); }

        @Override public Component customName() { return customName; }
        @Override public void customName(Component name) { customName = name; }
    }

    public static final class LecternState extends InventoryTile implements Lectern {
        private int page;

        LecternState(StandinWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data, 1); }

        @Override public int getPage() { return page; }
        @Override public void setPage(int page) { this.page = page; }
    }
}
