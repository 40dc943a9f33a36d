// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.configuration.file.*;

public interface Plugin {
    String getName();
    Server getServer();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    InputStream getResource(String filename);
    FileConfiguration getConfig();
    void saveDefaultConfig();
    void saveConfig();
    void reloadConfig();
    void onLoad();
    void onEnable();
    void onDisable();
}
