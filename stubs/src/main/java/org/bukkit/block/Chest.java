// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

public interface Chest extends Container {}
