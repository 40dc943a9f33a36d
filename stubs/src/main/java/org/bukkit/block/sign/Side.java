// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
