// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit;

import java.util.*;
import java.util.function.*;
import net.kyori.adventure.audience.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.entity.*;
import org.bukkit.util.*;

public interface World extends Audience {
    String getName();
    Block getBlockAt(int x, int y, int z);
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(BoundingBox box);
    FallingBlock spawnFallingBlock(Location loc, BlockData data);
    <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> function);
}
