// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

import java.util.*;
import java.util.concurrent.*;
import io.papermc.paper.threadedregions.scheduler.*;
import org.bukkit.*;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    CompletableFuture<Boolean> teleportAsync(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean hasGravity();
    void setGravity(boolean gravity);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean isPersistent();
    void setPersistent(boolean persistent);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    boolean isSilent();
    void setSilent(boolean silent);
    boolean isValid();
    void remove();
    EntityScheduler getScheduler();
}
