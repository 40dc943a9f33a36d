// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.command;

import java.util.*;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usage = usage;
        // Stored as an unmodifiable copy; Bukkit keeps the list it was given.
        this.aliases = List.copyOf(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
}
