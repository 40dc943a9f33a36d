// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.*;
import org.bukkit.*;
import org.bukkit.plugin.*;

public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);
}
