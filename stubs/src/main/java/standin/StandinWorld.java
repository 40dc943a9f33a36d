// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import net.kyori.adventure.sound.*;
import org.bukkit.*;
import org.bukkit.block.data.*;
import org.bukkit.entity.*;
import org.bukkit.util.*;

/** Sparse block store (unset = AIR) plus the entities in this world. */
public final class StandinWorld implements World {
    private record Pos(int x, int y, int z) {}

    private final StandinServer server;
    private final String name;
    private final Map<Pos, StandinState> blocks = new ConcurrentHashMap<>();
    private final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandinServer server() { return server; }

    /** Sounds played in this world, in order. */
    public List<Sound> sounds() { return sounds; }

    StandinState live(int x, int y, int z) {
        StandinState s = blocks.get(new Pos(x, y, z));
        return s != null ? s : new StandinState(this, x, y, z, new StandinBlockData(Material.AIR));
    }

    void put(StandinState state) {
        Pos p = new Pos(state.x, state.y, state.z);
        if (state.getType().isAir()) blocks.remove(p);
        else blocks.put(p, state);
    }

    void add(StandinEntity e) { entities.add(e); }
    void remove(StandinEntity e) { entities.remove(e); }

    /** Moves every valid entity by its velocity. */
    void tickEntities() {
        for (StandinEntity e : entities) if (e.isValid()) e.move();
    }

    @Override public String getName() { return name; }
    @Override public StandinBlock getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (StandinEntity e : entities) {
            Location l = e.getLocation();
            // This tests only the entity's location point, unlike Paper, which tests the entity's
            // bounding box against the box.
            if (e.isValid() && box.contains(l.getX(), l.getY(), l.getZ())) out.add(e);
        }
        return out;
    }

    @Override public FallingBlock spawnFallingBlock(Location loc, BlockData data) {
        return spawn(loc, FallingBlock.class, fb -> ((StandinEntity.FallingBlockEntity) fb).data = data.clone());
    }

    @Override public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> function) {
        T e = type.cast(StandinEntity.create(this, loc, type));
        if (function != null) function.accept(e);
        add((StandinEntity) e);
        return e;
    }

    /**
     * The coordinates are ignored, and the sound is only recorded, not sent to any player.
     */
    @Override public void playSound(Sound sound, double x, double y, double z) { sounds.add(sound); }
}
