/*
 * Chooses a storage backend from storage.type, ignoring case and defaulting to yaml when the
 * section or key is absent. Any exception or error thrown while constructing a backend is logged,
 * and YamlStorage is returned instead.
 */
package com.calvafen.betterelevator.storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

public final class StorageFactory {

    private StorageFactory() {}

    /**
     * Build the configured {@link StorageProvider}. Falls back to
     * {@link YamlStorage} if construction fails.
     */
    public static StorageProvider build(Plugin plugin) {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("storage");
        // cfg is null only when the type becomes yaml, so the sqlite and mysql branches can use
        // it.
        String type = cfg == null ? "yaml" : cfg.getString("type", "yaml").toLowerCase();
        try {
            return switch (type) {
                case "sqlite" -> new SqliteStorage(plugin, cfg.getString("sqlite.file", "database/elevators.db"));
                // A missing mysql subsection passes null, which fails inside the constructor and
                // is handled by the catch below.
                case "mysql" -> new MysqlStorage(plugin, cfg.getConfigurationSection("mysql"));
                case "yaml", "yml" -> new YamlStorage(plugin);
                default -> {
                    plugin.getLogger().warning("Unknown storage.type '" + type + "', falling back to yaml.");
                    yield new YamlStorage(plugin);
                }
            };
        } catch (Throwable t) {
            plugin.getLogger().warning("Storage [" + type + "] init failed: " + t.getMessage() + " — falling back to yaml.");
            return new YamlStorage(plugin);
        }
    }
}
