// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.*;
import org.bukkit.plugin.*;

public interface EntityScheduler {
    /** Returns null, scheduling nothing, when the entity is already removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
