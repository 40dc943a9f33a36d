/*
 * Persists elevators to four SQL tables (one row per elevator, child rows for its floors and
 * trigger blocks, and one snapshot row), opening a fresh connection from the subclass for every
 * public call. init must run first so the tables exist and older tables gain newer columns. save
 * rewrites an elevator inside one transaction by deleting its rows and reinserting them. loadAll
 * and load rebuild Elevator objects by reading the elevator row through readRow, then attaching
 * floors and triggers matched by elevator name. Snapshots live in their own table and are written,
 * read and cleared separately from save.
 */
package com.calvafen.betterelevator.storage;

import com.calvafen.betterelevator.model.CabinSnapshot;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.model.TriggerBlock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Shared JDBC logic for MySQL + SQLite. Subclasses only need to provide a
 * {@link Connection} and the largeTextType for snapshot blobs.
 */
abstract class JdbcStorage implements StorageProvider {

    /** Subclass hook: returns a fresh, ready-to-use connection. */
    protected abstract Connection getConnection() throws SQLException;

    /** Subclass hook: column type for snapshot payload. */
    protected abstract String largeTextType();

    @Override
    public void init() throws Exception {
        // try-with-resources closes the statement before the connection, and every CREATE uses IF
        // NOT EXISTS, so init can run on each startup.
        try (Connection c = getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS bet_elevators (
                        name VARCHAR(64) PRIMARY KEY,
                        world VARCHAR(64) NOT NULL,
                        owner VARCHAR(36),
                        created BIGINT NOT NULL,
                        bps DOUBLE NOT NULL,
                        size_x INT, size_y INT, size_z INT,
                        origin_x INT DEFAULT 0,
                        origin_y INT DEFAULT 0,
                        origin_z INT DEFAULT 0,
                        current_floor VARCHAR(64),
                        speed_level INT DEFAULT 1
                    )""");
            // Backfill columns added later (safe no-op if they already exist).
            for (String col : new String[]{"origin_x", "origin_y", "origin_z"}) {
                // Rows already in an older table take the column default, so their origin offset
                // reads back as 0, 0, 0.
                try { s.executeUpdate("ALTER TABLE bet_elevators ADD COLUMN " + col + " INT DEFAULT 0"); }
                catch (SQLException ignored) { /* column already present */ }
            }
            // Older rows get speed level 1 from the default, and readRow also turns 0 or less into
            // 1.
            try { s.executeUpdate("ALTER TABLE bet_elevators ADD COLUMN speed_level INT DEFAULT 1"); }
            catch (SQLException ignored) { /* column already present */ }
            // The primary key (elevator, name) stops one elevator from holding two floors with the
            // same name. A duplicate makes save's batch insert throw, and the whole save rolls
            // back.
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS bet_floors (
                        elevator VARCHAR(64) NOT NULL,
                        name VARCHAR(64) NOT NULL,
                        x DOUBLE, y DOUBLE, z DOUBLE,
                        sort_order INT,
                        PRIMARY KEY (elevator, name)
                    )""");
            // The key is the block position alone, not the elevator, so a block can be a trigger
            // for only one elevator. Saving a second elevator that lists the same block throws and
            // rolls back.
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS bet_triggers (
                        elevator VARCHAR(64) NOT NULL,
                        world VARCHAR(64) NOT NULL,
                        x INT, y INT, z INT,
                        PRIMARY KEY (world, x, y, z)
                    )""");
            // Holds one snapshot per elevator, keyed by name. The payload column type comes from
            // the subclass, for example MEDIUMTEXT for MySQL.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS bet_snapshots (elevator VARCHAR(64) PRIMARY KEY, data "
                    + largeTextType() + ")");
        }
    }

    @Override
    public Collection<Elevator> loadAll() throws SQLException {
        List<Elevator> out = new ArrayList<>();
        try (Connection c = getConnection()) {
            // Indexes elevators by name so the floor and trigger queries below can each attach
            // their child rows in one pass. The returned collection follows this HashMap, so its
            // order is unspecified.
            Map<String, Elevator> map = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT name, world, owner, created, bps, size_x, size_y, size_z, origin_x, origin_y, origin_z, current_floor, speed_level FROM bet_elevators");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Elevator e = readRow(rs);
                    map.put(e.name(), e);
                }
            }
            // Ordering by elevator then sort_order makes each elevator's floors arrive in their
            // saved list order, and they are appended in that order.
            try (PreparedStatement ps = c.prepareStatement("SELECT elevator, name, x, y, z FROM bet_floors ORDER BY elevator, sort_order");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Elevator e = map.get(rs.getString("elevator"));
                    // Child rows whose elevator row is missing are skipped instead of failing the
                    // whole load.
                    if (e == null) continue;
                    e.floors().add(new Floor(rs.getString("name"),
                            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z")));
                }
            }
            // There is no order column for triggers, so their order after loading follows whatever
            // the database returns.
            try (PreparedStatement ps = c.prepareStatement("SELECT elevator, world, x, y, z FROM bet_triggers");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Elevator e = map.get(rs.getString("elevator"));
                    if (e == null) continue;
                    e.triggers().add(new TriggerBlock(rs.getString("world"),
                            rs.getInt("x"), rs.getInt("y"), rs.getInt("z")));
                }
            }
            out.addAll(map.values());
        }
        return out;
    }

    @Override
    public Optional<Elevator> load(String name) throws SQLException {
        try (Connection c = getConnection()) {
            Elevator e = null;
            // Selects the same columns as loadAll so readRow can be shared.
            try (PreparedStatement ps = c.prepareStatement("SELECT name, world, owner, created, bps, size_x, size_y, size_z, origin_x, origin_y, origin_z, current_floor, speed_level FROM bet_elevators WHERE name=?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) e = readRow(rs);
                }
            }
            // When no elevator row exists, the result is empty and the child tables are not
            // queried.
            if (e == null) return Optional.empty();
            try (PreparedStatement ps = c.prepareStatement("SELECT name, x, y, z FROM bet_floors WHERE elevator=? ORDER BY sort_order")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        e.floors().add(new Floor(rs.getString("name"),
                                rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z")));
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT world, x, y, z FROM bet_triggers WHERE elevator=?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        e.triggers().add(new TriggerBlock(rs.getString("world"),
                                rs.getInt("x"), rs.getInt("y"), rs.getInt("z")));
                    }
                }
            }
            return Optional.of(e);
        }
    }

    @Override
    public void save(Elevator e) throws SQLException {
        try (Connection c = getConnection()) {
            // With auto-commit off, the three deletes and three inserts form one unit, so a
            // failure in any step leaves the previously stored rows in place.
            c.setAutoCommit(false);
            try {
                // Child rows are deleted before the parent row and inserted after it. Rows are
                // replaced wholesale, so floors or triggers removed from the object also disappear
                // from the tables. The snapshot row is not touched here.
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM bet_floors WHERE elevator=?")) {
                    ps.setString(1, e.name());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM bet_triggers WHERE elevator=?")) {
                    ps.setString(1, e.name());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM bet_elevators WHERE name=?")) {
                    ps.setString(1, e.name());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO bet_elevators(name, world, owner, created, bps, size_x, size_y, size_z, origin_x, origin_y, origin_z, current_floor, speed_level) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    ps.setString(1, e.name());
                    ps.setString(2, e.worldName());
                    // A null owner is stored as SQL NULL, and readRow maps it back to null.
                    ps.setString(3, e.owner() == null ? null : e.owner().toString());
                    ps.setLong(4, e.createdAt());
                    ps.setDouble(5, e.blocksPerSecond());
                    ps.setInt(6, e.sizeX());
                    ps.setInt(7, e.sizeY());
                    ps.setInt(8, e.sizeZ());
                    ps.setInt(9, e.originOffsetX());
                    ps.setInt(10, e.originOffsetY());
                    ps.setInt(11, e.originOffsetZ());
                    ps.setString(12, e.currentFloor());
                    ps.setInt(13, e.speedLevel());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO bet_floors(elevator, name, x, y, z, sort_order) VALUES (?, ?, ?, ?, ?, ?)")) {
                    for (int i = 0; i < e.floors().size(); i++) {
                        Floor f = e.floors().get(i);
                        ps.setString(1, e.name());
                        ps.setString(2, f.name());
                        ps.setDouble(3, f.anchorX());
                        ps.setDouble(4, f.anchorY());
                        ps.setDouble(5, f.anchorZ());
                        // sort_order is the list index, so floors [Ground, Roof] are stored as 0
                        // and 1 and load back in that order.
                        ps.setInt(6, i);
                        ps.addBatch();
                    }
                    // All floor rows go in one batch, and a duplicate floor name within the
                    // elevator throws here.
                    ps.executeBatch();
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO bet_triggers(elevator, world, x, y, z) VALUES (?, ?, ?, ?, ?)")) {
                    for (TriggerBlock t : e.triggers()) {
                        ps.setString(1, e.name());
                        ps.setString(2, t.world());
                        ps.setInt(3, t.x());
                        ps.setInt(4, t.y());
                        ps.setInt(5, t.z());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                c.commit();
            } catch (SQLException ex) {
                // Rolling back before rethrowing also undoes the deletes. The outer try then
                // closes the connection.
                c.rollback();
                throw ex;
            }
        }
    }

    @Override
    public void delete(String name) throws SQLException {
        // Child tables come before bet_elevators. Each pair is a table and its key column; only
        // these fixed strings are concatenated into the SQL, while the elevator name stays a bound
        // parameter.
        String[][] tables = {
                {"bet_floors", "elevator"},
                {"bet_triggers", "elevator"},
                {"bet_snapshots", "elevator"},
                {"bet_elevators", "name"}
        };
        try (Connection c = getConnection()) {
            for (String[] t : tables) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t[0] + " WHERE " + t[1] + "=?")) {
                    ps.setString(1, name);
                    ps.executeUpdate();
                }
            }
        }
    }

    @Override
    public void saveSnapshot(String name, CabinSnapshot snap) throws SQLException {
        try (Connection c = getConnection()) {
            // Deleting first lets the insert below replace an earlier snapshot, because elevator
            // is the primary key and a second insert for the same name would be rejected.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM bet_snapshots WHERE elevator=?")) {
                ps.setString(1, name);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO bet_snapshots(elevator, data) VALUES (?, ?)")) {
                ps.setString(1, name);
                ps.setString(2, snap.serialize());
                ps.executeUpdate();
            }
        }
    }

    @Override
    public Optional<CabinSnapshot> loadSnapshot(String name) throws SQLException {
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT data FROM bet_snapshots WHERE elevator=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                // A missing row gives empty, and a null from deserialize also becomes empty
                // through ofNullable.
                return Optional.ofNullable(CabinSnapshot.deserialize(rs.getString("data")));
            }
        }
    }

    @Override
    public void clearSnapshot(String name) throws SQLException {
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM bet_snapshots WHERE elevator=?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }

    /**
     * Builds an Elevator from the current row of a query over the bet_elevators columns, with no
     * floors or triggers attached yet. A stored owner must be a valid UUID string, or
     * UUID.fromString throws IllegalArgumentException.
     */
    private static Elevator readRow(ResultSet rs) throws SQLException {
        String owner = rs.getString("owner");
        Elevator e = new Elevator(
                rs.getString("name"),
                rs.getString("world"),
                owner == null ? null : UUID.fromString(owner),
                rs.getLong("created"),
                rs.getInt("size_x"), rs.getInt("size_y"), rs.getInt("size_z"),
                rs.getDouble("bps")
        );
        // getInt returns 0 for SQL NULL, so missing origin columns read as 0.
        e.setOriginOffset(rs.getInt("origin_x"), rs.getInt("origin_y"), rs.getInt("origin_z"));
        e.setCurrentFloor(rs.getString("current_floor"));
        int lvl = rs.getInt("speed_level");
        // A NULL or non-positive speed level becomes 1. For example, 0 gives 1 and 3 stays 3.
        e.setSpeedLevel(lvl <= 0 ? 1 : lvl);
        return e;
    }
}
