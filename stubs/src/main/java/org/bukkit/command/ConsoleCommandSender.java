// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
