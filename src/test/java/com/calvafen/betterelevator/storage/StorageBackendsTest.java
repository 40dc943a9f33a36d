/*
 * Runs the same save, load, snapshot and delete sequence against the yaml, sqlite and mysql
 * backends that StorageFactory builds from the plug-in's config, and checks the factory's fallback
 * to yaml. build writes every storage key before each build. elevator makes a sample with floors
 * and triggers. fields turns an elevator into one string, so a whole round trip is compared in one
 * assertion. The mysql database persists between runs, so names are cleared before use and deleted
 * at the end.
 */
package com.calvafen.betterelevator.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.calvafen.betterelevator.model.CabinSnapshot;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.model.TriggerBlock;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandinServer;

/** Each backend as built by StorageFactory from the plug-in's config; mysql needs the MariaDB server (never skipped). */
class StorageBackendsTest {

    /**
     * JUnit gives each test a new empty folder, so yaml and sqlite files never carry over between
     * tests.
     */
    @TempDir
    File dataFolder;
    JavaPlugin plugin;

    @BeforeEach
    void loadPlugin() throws Exception {
        plugin = StandinServer.start().loadPlugin(getClass().getClassLoader(), dataFolder);
        // Writes the jar's config.yml into the data folder, so settings that build leaves unset
        // keep their defaults.
        plugin.saveDefaultConfig();
    }

    private StorageProvider build(String type) {
        FileConfiguration c = plugin.getConfig();
        c.set("storage.type", type);
        c.set("storage.sqlite.file", "data/bet.db");
        c.set("storage.mysql.host", env("BET_MYSQL_HOST", "localhost"));
        // A BET_MYSQL_PORT that is not a number makes parseInt throw before anything is built.
        c.set("storage.mysql.port", Integer.parseInt(env("BET_MYSQL_PORT", "3306")));
        c.set("storage.mysql.database", "betterelevator");
        c.set("storage.mysql.user", env("BET_MYSQL_USER", "root"));
        c.set("storage.mysql.password", env("BET_MYSQL_PASSWORD", ""));
        return StorageFactory.build(plugin);
    }

    private static String env(String key, String def) {
        String v = System.getenv(key);
        return v == null ? def : v;
    }

    private static Elevator elevator(String name, TriggerBlock... triggers) {
        Elevator e = new Elevator(name, "world", null, 1234L, 3, 4, 3, 6.5);
        // Floors are not in height order, so a backend that reorders them fails the list
        // comparison.
        e.floors().addAll(List.of(new Floor("B1", 1.5, 54, 1.5), new Floor("3F", 1.5, 84, 1.5), new Floor("1F", 1.5, 64, 1.5)));
        e.triggers().addAll(List.of(triggers));
        e.setSpeedLevel(3);
        e.setOriginOffset(1, -2, 3);
        e.setCurrentFloor("3F");
        return e;
    }

    /** Every stored field; triggers sorted since backends need not keep their order. */
    private static String fields(Elevator e) {
        // String.valueOf lets a null owner or current floor compare as the text null.
        return List.of(e.name(), e.worldName(), String.valueOf(e.owner()), e.createdAt(), e.sizeX(), e.sizeY(), e.sizeZ(),
                e.blocksPerSecond(), e.speedLevel(), e.originOffsetX(), e.originOffsetY(), e.originOffsetZ(),
                String.valueOf(e.currentFloor()), e.floors(), e.triggers().stream().map(TriggerBlock::key).sorted().toList())
                .toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "mysql"})
    void savesLoadsSnapshotsAndDeletes(String type) throws Exception {
        StorageProvider s = build(type);
        assertEquals(type, s.name());
        s.init();
        if (type.equals("sqlite")) assertTrue(new File(dataFolder, "data/bet.db").isFile());
        // Removes whatever an earlier run may have left in a persistent mysql database.
        for (String n : List.of("bet_test_a", "bet_test_b")) { s.delete(n); s.clearSnapshot(n); }

        TriggerBlock t1 = new TriggerBlock("world", 5, 64, -3), t2 = new TriggerBlock("world", 6, 65, -3);
        Elevator a = elevator("bet_test_a", t1, t2);
        s.save(a);
        assertEquals(fields(a), fields(s.load("bet_test_a").orElseThrow()));
        assertEquals(fields(a), fields(s.loadAll().stream().filter(e -> e.name().equals("bet_test_a")).findFirst().orElseThrow()));
        assertTrue(s.load("bet_test_b").isEmpty());

        // Saving again replaces floors and triggers.
        a.floors().remove(1);
        a.triggers().remove(t2);
        s.save(a);
        assertEquals(fields(a), fields(s.load("bet_test_a").orElseThrow()));

        // Only the SQL backends are expected to reject a trigger held by another elevator, and the
        // save must fail as a whole, storing no part of b.
        if (!type.equals("yaml")) {
            // t1 is a's trigger: b's save fails as a whole, a keeps its rows.
            assertThrows(Exception.class, () -> s.save(elevator("bet_test_b", new TriggerBlock("world", 0, 0, 0), t1)));
            assertTrue(s.load("bet_test_b").isEmpty());
            assertEquals(fields(a), fields(s.load("bet_test_a").orElseThrow()));
        }

        CabinSnapshot first = CabinSnapshot.deserialize("world\n0,0,0=minecraft:stone;1,2,0=minecraft:oak_sign[rotation=4];");
        CabinSnapshot second = CabinSnapshot.deserialize("world\n2,3,2=minecraft:glass;");
        assertTrue(s.loadSnapshot("bet_test_a").isEmpty());
        s.saveSnapshot("bet_test_a", first);
        assertEquals(first.serialize(), s.loadSnapshot("bet_test_a").orElseThrow().serialize());
        // A second save replaces the first snapshot rather than adding to it.
        s.saveSnapshot("bet_test_a", second);
        assertEquals(second.serialize(), s.loadSnapshot("bet_test_a").orElseThrow().serialize());
        s.clearSnapshot("bet_test_a");
        assertTrue(s.loadSnapshot("bet_test_a").isEmpty());

        s.delete("bet_test_a");
        assertTrue(s.load("bet_test_a").isEmpty());
        assertTrue(s.loadAll().stream().noneMatch(e -> e.name().equals("bet_test_a")));
    }

    @Test
    void unknownTypeOrMysqlWithoutSectionFallsBackToYaml() {
        assertEquals("yaml", build("postgres").name());
        // Deleting storage.mysql still leaves the jar's default section (MysqlStorage is built); a scalar leaves none.
        plugin.getConfig().set("storage.type", "mysql");
        plugin.getConfig().set("storage.mysql", "none");
        assertEquals("yaml", StorageFactory.build(plugin).name());
    }
}
