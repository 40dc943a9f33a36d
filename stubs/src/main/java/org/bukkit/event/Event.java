// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.event;

public abstract class Event {}
