// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.*;
import org.bukkit.plugin.*;

public interface GlobalRegionScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
