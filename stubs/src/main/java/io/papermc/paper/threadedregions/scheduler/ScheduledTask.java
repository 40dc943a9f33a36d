// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.*;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    void cancel();
    boolean isCancelled();
}
