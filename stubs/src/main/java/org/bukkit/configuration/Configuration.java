// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
    void setDefaults(Configuration defaults);
}
