/*
 * Stores each elevator as its own YAML file and each cabin snapshot as a separate text file, with
 * both file names derived from the elevator name through safeName. init creates the two folders,
 * and save rewrites an elevator's whole file. loadAll passes every .yml file through readFile,
 * which returns null for any file it cannot turn into an Elevator, so a bad file is logged and
 * skipped instead of stopping the load.
 */
package com.calvafen.betterelevator.storage;

import com.calvafen.betterelevator.model.CabinSnapshot;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.model.TriggerBlock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The default file-based backend. Each elevator is a single .yml file under
 * {@code database/elevators/<name>.yml}, with snapshot blobs under
 * {@code database/snapshots/<name>.snap}.
 */
public final class YamlStorage implements StorageProvider {

    private final Plugin plugin;
    private final File rootDir;
    private final File elevatorDir;
    private final File snapshotDir;

    public YamlStorage(Plugin plugin) {
        this.plugin = plugin;
        this.rootDir = new File(plugin.getDataFolder(), "database");
        this.elevatorDir = new File(rootDir, "elevators");
        this.snapshotDir = new File(rootDir, "snapshots");
    }

    @Override
    public void init() {
        // mkdirs leaves existing folders alone, and its result is not checked.
        elevatorDir.mkdirs();
        snapshotDir.mkdirs();
    }

    @Override
    public void close() { /* nothing */ }

    @Override
    public String name() { return "yaml"; }

    @Override
    public Collection<Elevator> loadAll() {
        List<Elevator> out = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, and that case gives
        // an empty list below.
        File[] files = elevatorDir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return out;
        for (File f : files) {
            // The elevator's name comes from the file's name key, not from the file name.
            Elevator e = readFile(f);
            if (e != null) out.add(e);
        }
        return out;
    }

    @Override
    public Optional<Elevator> load(String name) {
        // The lookup goes through safeName, so the name "a b" reads a_b.yml.
        File f = fileFor(name);
        return Optional.ofNullable(readFile(f));
    }

    @Override
    public void save(Elevator e) throws IOException {
        File f = fileFor(e.name());
        // Each save starts from an empty configuration, so the file is replaced whole and keys not
        // written here are dropped.
        YamlConfiguration y = new YamlConfiguration();
        y.set("name", e.name());
        y.set("world", e.worldName());
        // Setting null removes the owner key, and readFile then reads the owner as null.
        y.set("owner", e.owner() == null ? null : e.owner().toString());
        y.set("created", e.createdAt());
        y.set("blocks-per-second", e.blocksPerSecond());
        y.set("speed-level", e.speedLevel());
        y.set("size.x", e.sizeX());
        y.set("size.y", e.sizeY());
        y.set("size.z", e.sizeZ());
        y.set("origin-offset.x", e.originOffsetX());
        y.set("origin-offset.y", e.originOffsetY());
        y.set("origin-offset.z", e.originOffsetZ());
        y.set("current-floor", e.currentFloor());

        // Floors are written as a list of maps in list order, and readFile reads them back in the
        // same order.
        List<Map<String, Object>> floorsList = new ArrayList<>();
        for (Floor fl : e.floors()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", fl.name());
            m.put("x", fl.anchorX());
            m.put("y", fl.anchorY());
            m.put("z", fl.anchorZ());
            floorsList.add(m);
        }
        y.set("floors", floorsList);

        List<Map<String, Object>> trigList = new ArrayList<>();
        for (TriggerBlock t : e.triggers()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("world", t.world());
            m.put("x", t.x());
            m.put("y", t.y());
            m.put("z", t.z());
            trigList.add(m);
        }
        y.set("triggers", trigList);

        y.save(f);
    }

    @Override
    public void delete(String name) {
        File f = fileFor(name);
        // A file that does not exist counts as already deleted.
        if (f.exists()) f.delete();
    }

    @Override
    public void saveSnapshot(String name, CabinSnapshot snap) throws IOException {
        File f = new File(snapshotDir, safeName(name) + ".snap");
        // writeString creates the file or overwrites an existing one, so a new snapshot replaces
        // the old one. The snapshots folder must already exist, which init ensures.
        Files.writeString(f.toPath(), snap.serialize(), StandardCharsets.UTF_8);
    }

    @Override
    public Optional<CabinSnapshot> loadSnapshot(String name) throws IOException {
        File f = new File(snapshotDir, safeName(name) + ".snap");
        if (!f.exists()) return Optional.empty();
        // A missing file gives empty, and a null from deserialize also becomes empty.
        return Optional.ofNullable(CabinSnapshot.deserialize(Files.readString(f.toPath(), StandardCharsets.UTF_8)));
    }

    @Override
    public void clearSnapshot(String name) {
        File f = new File(snapshotDir, safeName(name) + ".snap");
        if (f.exists()) f.delete();
    }

    // ---- helpers ----

    private File fileFor(String name) {
        return new File(elevatorDir, safeName(name) + ".yml");
    }

    private static String safeName(String n) {
        // Replaces every character outside ASCII letters, digits, underscore, hyphen and the CJK
        // ideograph block with an underscore. For example, "a b.c" becomes "a_b_c".
        return n.replaceAll("[^a-zA-Z0-9_\\-\\u4e00-\\u9fff]", "_");
    }

    private Elevator readFile(File f) {
        if (f == null || !f.exists()) return null;
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            String name = y.getString("name");
            // A file without a name key is not treated as an elevator.
            if (name == null) return null;
            // Missing keys fall back to defaults: world "world", created 0, speed 4.0 blocks per
            // second, and a 1×1×1 size.
            String worldName = y.getString("world", "world");
            String ownerStr = y.getString("owner");
            UUID owner = (ownerStr == null) ? null : UUID.fromString(ownerStr);
            long created = y.getLong("created", 0L);
            double bps = y.getDouble("blocks-per-second", 4.0);
            int sx = y.getInt("size.x", 1);
            int sy = y.getInt("size.y", 1);
            int sz = y.getInt("size.z", 1);
            Elevator e = new Elevator(name, worldName, owner, created, sx, sy, sz, bps);
            // When the key is missing, the speed level defaults to 1.
            e.setSpeedLevel(y.getInt("speed-level", 1));
            e.setCurrentFloor(y.getString("current-floor"));
            e.setOriginOffset(
                    y.getInt("origin-offset.x", 0),
                    y.getInt("origin-offset.y", 0),
                    y.getInt("origin-offset.z", 0)
            );
            List<Map<?, ?>> fl = y.getMapList("floors");
            for (Map<?, ?> m : fl) {
                Object fname = m.get("name");
                Object fx = m.get("x"), fy = m.get("y"), fz = m.get("z");
                // An entry missing any of name, x, y or z is skipped. A value that is not a number
                // throws ClassCastException, which the catch below turns into rejecting the whole
                // file.
                if (fname == null || fx == null || fy == null || fz == null) continue;
                e.floors().add(new Floor(fname.toString(),
                        ((Number) fx).doubleValue(),
                        ((Number) fy).doubleValue(),
                        ((Number) fz).doubleValue()));
            }
            List<Map<?, ?>> tl = y.getMapList("triggers");
            for (Map<?, ?> m : tl) {
                Object tw = m.get("world"), tx = m.get("x"), ty = m.get("y"), tz = m.get("z");
                if (tw == null || tx == null || ty == null || tz == null) continue;
                // intValue truncates, so a stored x of 10.7 becomes 10.
                e.triggers().add(new TriggerBlock(tw.toString(),
                        ((Number) tx).intValue(),
                        ((Number) ty).intValue(),
                        ((Number) tz).intValue()));
            }
            return e;
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to read elevator file " + f.getName() + ": " + t);
            return null;
        }
    }
}
