// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
