/*
 * Supplies MySQL connections to the shared JDBC storage. The constructor builds a JDBC URL and
 * credentials from config. init loads the driver and opens one test connection before creating the
 * tables, and each later operation opens its own connection.
 */
package com.calvafen.betterelevator.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

public final class MysqlStorage extends JdbcStorage {

    private final String url;
    private final String user;
    private final String password;

    public MysqlStorage(Plugin plugin, ConfigurationSection cfg) {
        String host = cfg.getString("host", "localhost");
        int port = cfg.getInt("port", 3306);
        String db = cfg.getString("database", "betterelevator");
        String props = cfg.getString("properties", "useSSL=false&serverTimezone=UTC");
        // With all defaults this joins host localhost, port 3306 and database betterelevator, then
        // appends the properties string unchanged after '?'.
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + db + "?" + props;
        this.user = cfg.getString("user", "root");
        this.password = cfg.getString("password", "");
    }

    @Override
    public void init() throws Exception {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("MySQL driver not on classpath; check plugin.yml libraries.", e);
        }
        // Test connection eagerly so a bad configuration fails here.
        try (Connection ignored = DriverManager.getConnection(url, user, password)) {
        }
        // Runs only once the driver has loaded and the test connection has succeeded.
        super.init();
    }

    @Override public void close() { /* no persistent pool */ }

    @Override public String name() { return "mysql"; }

    @Override
    protected Connection getConnection() throws SQLException {
        // Opens a new connection on every call. Callers close it with try-with-resources, so close
        // has nothing to release.
        return DriverManager.getConnection(url, user, password);
    }

    @Override
    protected String largeTextType() {
        return "MEDIUMTEXT";
    }
}
