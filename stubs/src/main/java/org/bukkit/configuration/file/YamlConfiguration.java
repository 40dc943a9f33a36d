// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.*;
import org.yaml.snakeyaml.representer.*;

public class YamlConfiguration extends FileConfiguration {

    /**
     * Unlike Bukkit, there is no ConfigurationSerializable support: such objects are neither built
     * on load nor represented on save.
     */
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof MemorySection s ? plain(s) : v));
        return out;
    }

    @Override public String saveToString() {
        Map<String, Object> data = plain(this);
        return data.isEmpty() ? "" : yaml().dump(data);
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        map.clear();
        if (data != null) ((Map<?, ?>) data).forEach((k, v) -> set(String.valueOf(k), v));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Missing files are logged as SEVERE here; Bukkit ignores them silently.
            config.load(file);
        } catch (Exception e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream: " + e);
        }
        return config;
    }
}
