// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
