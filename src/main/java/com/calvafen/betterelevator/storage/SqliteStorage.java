package com.calvafen.betterelevator.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.Plugin;

/**
 * SQLite backend: one database file under the plug-in's data folder.
 */
public final class SqliteStorage extends JdbcStorage {

    private final File file;

    /**
     * The path is relative to the data folder, e.g. "database/elevators.db".
     */
    public SqliteStorage(Plugin plugin, String path) {
        this.file = new File(plugin.getDataFolder(), path);
    }

    @Override
    public void init() throws Exception {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("SQLite driver not on classpath.", e);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        super.init();
    }

    @Override public void close() { /* no persistent connection */ }

    @Override public String name() { return "sqlite"; }

    @Override
    protected Connection getConnection() throws SQLException {
        // A new connection on every call, like MysqlStorage; callers close it.
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    @Override
    protected String largeTextType() {
        return "TEXT";
    }
}
