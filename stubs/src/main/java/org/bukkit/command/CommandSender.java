// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.command;

import net.kyori.adventure.audience.*;

public interface CommandSender extends Audience {
    String getName();
    boolean isOp();
    boolean hasPermission(String permission);
}
