/*
 * Reads permission groups from permissions/groups.yml and turns a player's matching groups into
 * one set of limits. reload copies the bundled file into the data folder only if it is missing,
 * then rebuilds the group list. resolve checks each group's permission on the player and merges
 * the limits of every match. The larger value wins in each field, and a negative value in either
 * group means unlimited. When no group matches, or the file has no groups section, the built-in
 * fallback applies: one elevator, cabin volume 27 and 4 blocks per second.
 */
package com.calvafen.betterelevator.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Resolves permission-group limits entirely from {@code permissions/groups.yml}.
 *
 * <p>When a player matches several groups, their limits are merged and the
 * loosest value wins (a negative value, meaning unlimited, beats any limit).
 */
public final class GroupResolver {

    /** Immutable per-group limits. A negative value means unlimited. */
    public record Limits(
            String groupName,
            int maxElevators,
            int maxCabinSize,
            double maxBlocksPerSecond) {

        public boolean allowsMoreElevators(int currentCount) {
            // Strict comparison: with maxElevators 3, counts 0 to 2 allow another elevator and 3
            // refuses.
            return maxElevators < 0 || currentCount < maxElevators;
        }

        public boolean allowsCabinSize(int volume) {
            return maxCabinSize < 0 || volume <= maxCabinSize;
        }

        public boolean allowsSpeed(double bps) {
            return maxBlocksPerSecond < 0 || bps <= maxBlocksPerSecond;
        }
    }

    /** Hard-coded fallback used when no group matches. */
    private static final Limits FALLBACK = new Limits("__fallback__", 1, 27, 4.0);

    private final Plugin plugin;
    private final List<Group> groups = new ArrayList<>();

    public GroupResolver(Plugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        File target = new File(plugin.getDataFolder(), "permissions/groups.yml");
        // An existing file is never overwritten, so server edits survive reloads.
        if (!target.exists()) {
            target.getParentFile().mkdirs();
            try (InputStream in = plugin.getResource("permissions/groups.yml")) {
                if (in != null) Files.write(target.toPath(), in.readAllBytes());
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to extract permissions/groups.yml: " + ex.getMessage());
            }
        }
        // Cleared before parsing, so deleted groups vanish. If the section is missing, the list
        // stays empty and every player gets FALLBACK.
        groups.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        ConfigurationSection root = yaml.getConfigurationSection("groups");
        if (root == null) {
            plugin.getLogger().warning("permissions/groups.yml has no 'groups:' section — falling back to strictest defaults.");
            return;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(name);
            if (sec == null) continue;
            String permission = sec.getString("permission", "betterelevator.group." + name);
            // These per-field defaults apply to a group section that omits a key. They differ from
            // FALLBACK, for example cabin size 64 rather than 27.
            int maxElevators = sec.getInt("max-elevators", 1);
            int maxCabinSize = sec.getInt("max-cabin-size", 64);
            double maxBps = sec.getDouble("max-blocks-per-second", 4.0);
            groups.add(new Group(name, permission, new Limits(name, maxElevators, maxCabinSize, maxBps)));
        }
        plugin.getLogger().info("Loaded " + groups.size() + " permission group(s).");
    }

    /**
     * Returns the merged limits for {@code player} — the loosest value across
     * all permission-group entries they hold, or the fallback if none match.
     */
    public Limits resolve(Player player) {
        Limits best = null;
        for (Group g : groups) {
            if (!player.hasPermission(g.permission)) continue;
            // For example, group A (2, 64, 4.0) and group B (-1, 27, 6.0) merge to (-1, 64, 6.0),
            // named "A+B".
            best = best == null ? g.limits : merge(best, g.limits);
        }
        return best == null ? FALLBACK : best;
    }

    private static Limits merge(Limits a, Limits b) {
        return new Limits(a.groupName + "+" + b.groupName,
                looseMax(a.maxElevators, b.maxElevators),
                looseMax(a.maxCabinSize, b.maxCabinSize),
                looseMaxD(a.maxBlocksPerSecond, b.maxBlocksPerSecond));
    }

    private static int looseMax(int a, int b) {
        // Any negative value stands for unlimited, so the result is normalised to -1.
        if (a < 0 || b < 0) return -1;
        return Math.max(a, b);
    }

    private static double looseMaxD(double a, double b) {
        if (a < 0 || b < 0) return -1;
        return Math.max(a, b);
    }

    private record Group(String name, String permission, Limits limits) {}
}
