// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit;

import java.util.*;
import io.papermc.paper.threadedregions.scheduler.*;
import net.kyori.adventure.text.*;
import org.bukkit.block.data.*;
import org.bukkit.command.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;

public interface Server {
    World getWorld(String name);
    List<World> getWorlds();
    BlockData createBlockData(String data);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    PluginManager getPluginManager();
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
