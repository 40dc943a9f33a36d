// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.block.*;
import org.bukkit.command.*;

public interface Player extends HumanEntity, CommandSender {
    Locale locale();
    boolean isOnline();
    Block getTargetBlockExact(int maxDistance);
}
