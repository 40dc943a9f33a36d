// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN }
