package com.calvafen.betterelevator;

import com.calvafen.betterelevator.model.Elevator;

import java.io.File;
import java.util.Locale;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import standin.StandinServer;
import standin.StandinWorld;

/**
 * Loads the plug-in on the stand-in server as the host does (plugin.yml, data folder, enable).
 */
abstract class PluginTestBase {

    @TempDir
    File dataFolder;
    StandinServer server;
    StandinWorld world;
    BetterElevatorPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = StandinServer.start();
        world = server.createWorld("world");
        plugin = (BetterElevatorPlugin) server.loadPlugin(getClass().getClassLoader(), dataFolder);
        server.enablePlugin(plugin);
        server.tick(1);
    }

    @AfterEach
    void stopServer() {
        if (plugin.isEnabled()) server.disablePlugin(plugin);
    }

    StandinPlayer join(String name, boolean op) {
        return server.join(name, op, Locale.US);
    }

    /** Runs a command as the sender and waits for the async saves it starts. */
    void run(org.bukkit.command.CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
        server.awaitAsync();
    }

    /** Sets both wand corners of {@code p} directly. */
    void select(StandinPlayer p, int x1, int y1, int z1, int x2, int y2, int z2) {
        plugin.wand().selectionOf(p).setPos1(world.getBlockAt(x1, y1, z1).getLocation());
        plugin.wand().selectionOf(p).setPos2(world.getBlockAt(x2, y2, z2).getLocation());
    }

    /**
     * A 3x3x3 stone cabin at (0,63,0)-(2,65,2), hollow inside, created by {@code p} standing at
     * (1.5, 64, 1.5), then a floor "2F" ten blocks up. Returns the elevator.
     */
    Elevator cabinWithTwoFloors(StandinPlayer p, String name) {
        for (int x = 0; x < 3; x++)
            for (int y = 63; y < 66; y++)
                for (int z = 0; z < 3; z++)
                    if (x != 1 || z != 1 || y == 63) world.getBlockAt(x, y, z).setType(Material.STONE, false);
        p.teleportTo(1.5, 64, 1.5);
        select(p, 0, 63, 0, 2, 65, 2);
        run(p, "bet create " + name);
        p.teleportTo(1.5, 74, 1.5);
        run(p, "bet floor add " + name + " 2F");
        p.teleportTo(1.5, 64, 1.5);
        return plugin.elevators().get(name);
    }

    /** Ticks until no ride is running, then a few more so the placing tasks run. */
    void finishRides() {
        for (int i = 0; i < 400 && plugin.elevators().all().stream()
                .anyMatch(e -> plugin.elevators().movement().isRunning(e.name())); i++) server.tick(1);
        server.tick(3);
    }
}
