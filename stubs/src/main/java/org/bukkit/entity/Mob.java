// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {}
