// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.stream.*;
import org.bukkit.configuration.*;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    @Override public Configuration getDefaults() { return defaults; }
    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * Passes the file text unchanged, so CRLF line ends reach loadFromString; Bukkit reads line by
     * line and passes only \n.
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (BufferedReader r = new BufferedReader(reader)) {
            loadFromString(r.lines().collect(Collectors.joining("\n")));
        }
    }
}
