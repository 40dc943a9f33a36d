// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit;

import java.util.*;
import io.papermc.paper.threadedregions.scheduler.*;
import net.kyori.adventure.text.*;
import org.bukkit.block.data.*;
import org.bukkit.command.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Replaces the server on each call; Bukkit's setServer throws once a server is set.
     */
    public static void setServer(Server s) { server = s; }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}
