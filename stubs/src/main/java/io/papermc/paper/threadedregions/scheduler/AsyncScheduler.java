// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.*;
import org.bukkit.plugin.*;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
