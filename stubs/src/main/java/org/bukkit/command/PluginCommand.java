// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.*;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // No executor gives false; Bukkit falls back to the owning plugin.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
