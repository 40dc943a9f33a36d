// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    void setAI(boolean ai);
    void setInvisible(boolean invisible);
    void setCanPickupItems(boolean pickup);
}
