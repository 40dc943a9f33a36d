package com.calvafen.betterelevator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Loads every {@code lang/<locale>.yml} bundle and provides placeholder
 * substitution + per-locale fallback. Lookup chain for a translation key:
 *
 * <ol>
 *   <li>bundle for {@code <resolvedLocale>} (player's locale if
 *       {@code per-player: true} and the sender is a player)</li>
 *   <li>bundle for {@link #defaultLocale}</li>
 *   <li>a "lang missing" marker text containing the key</li>
 * </ol>
 *
 * <p>The configured prefix is prepended to every {@link #send}; the prefix
 * lives in {@code config.yml}, NOT in the lang bundles.
 *
 * <p>Placeholders use the convenience {@code Map<String,String>} form to keep
 * call sites short.
 */
public final class LangManager {

    private final Plugin plugin;
    private final Map<String, Map<String, Object>> bundles = new ConcurrentHashMap<>();
    private String defaultLocale = "zh_tw";
    private boolean perPlayer = true;
    private Component prefix = Component.empty();

    public LangManager(Plugin plugin) { this.plugin = plugin; }

    /* ============================================================= reload */

    public void reload() {
        // Bundled file names. Adding a new locale = ship another bundled
        // yml and append its name here.
        extractBundled("zh_tw");
        // Extraction runs before the directory scan, so the bundled locales are there on the first
        // start.
        extractBundled("en_us");

        ConfigurationSection langCfg = plugin.getConfig().getConfigurationSection("language");
        // When the 'language' section is missing, the values from the previous reload, or the
        // field defaults, stay in place.
        if (langCfg != null) {
            defaultLocale = normalize(langCfg.getString("default", "zh_tw"));
            perPlayer = langCfg.getBoolean("per-player", true);
        }

        bundles.clear();
        File dir = new File(plugin.getDataFolder(), "lang");
        if (dir.exists() && dir.isDirectory()) {
            // Every .yml in lang/ becomes a bundle, including ones that are not extracted above.
            // The file name, normalised, is the locale key: "en-US.yml" becomes "en_us".
            for (File f : dir.listFiles((d, n) -> n.endsWith(".yml"))) {
                String locale = normalize(f.getName().replace(".yml", ""));
                bundles.put(locale, flatten(YamlConfiguration.loadConfiguration(f).getValues(true)));
            }
        }

        // Build the prefix component once per reload. Adventure colors are
        // applied at parse time so per-message use only needs to concatenate.
        ConfigurationSection prefCfg = plugin.getConfig().getConfigurationSection("prefix");
        if (prefCfg != null) {
            String text = prefCfg.getString("text", "");
            String divider = prefCfg.getString("divider", "»");
            // With empty text the divider is dropped as well. With text "[BE]" and the default
            // divider, this gives "[BE] » ".
            String composed = text.isEmpty() ? "" : text + " " + divider + " ";
            prefix = ColorUtil.parse(composed);
        } else {
            prefix = Component.empty();
        }

        plugin.getLogger().info("Loaded locales: " + bundles.keySet()
                + " (default: " + defaultLocale + ", per-player: " + perPlayer + ")");
    }

    /* ============================================== locale resolution */

    private String resolveLocale(CommandSender sender) {
        if (perPlayer && sender instanceof Player p) {
            // Player.locale() returns a java.util.Locale.
            Locale loc = p.locale();
            // Builds "language_country", for example en_us. A key with no bundle falls back to the
            // default locale.
            String key = normalize((loc.getLanguage() + "_" + loc.getCountry()).toLowerCase(Locale.ROOT));
            return bundles.containsKey(key) ? key : defaultLocale;
        }
        return defaultLocale;
    }

    /* ===================================================== send + raw */

    public Component raw(CommandSender sender, String key) {
        return raw(sender, key, null);
    }

    public Component raw(CommandSender sender, String key, Map<String, String> placeholders) {
        String locale = resolveLocale(sender);
        Map<String, Object> bundle = bundles.get(locale);
        // Fallback works per key: a key missing from the player's bundle is looked up in the
        // default bundle before the marker is used.
        Object value = bundle == null ? null : bundle.get(key);
        if (value == null) {
            bundle = bundles.get(defaultLocale);
            value = bundle == null ? null : bundle.get(key);
        }
        if (value == null) {
            // The marker names the key, so a missing translation shows in chat instead of
            // throwing.
            return Component.text("[lang missing: " + key + "]");
        }
        return ColorUtil.parse(value.toString(), placeholders);
    }

    public void send(Audience audience, CommandSender as, String key) {
        send(audience, as, key, null);
    }

    /**
     * The locale comes from 'as', not from the audience, so one sender's language can be used for
     * a message sent to others.
     */
    public void send(Audience audience, CommandSender as, String key, Map<String, String> placeholders) {
        if (audience == null) return;
        // The prefix goes on every message sent here, but not on components returned by raw or
        // rawList.
        audience.sendMessage(prefix.append(raw(as, key, placeholders)));
    }

    /** Convenience form that sends to the sender in the sender's own locale. */
    public void send(CommandSender sender, String key) {
        send(sender, sender, key, null);
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        send(sender, sender, key, placeholders);
    }

    public Component prefix() {
        return prefix;
    }

    /* ============================================================ list */

    /** Returns the list stored under {@code key}, one component per entry;
     * empty if the key is missing or not a list. */
    public List<Component> rawList(CommandSender sender, String key) {
        String locale = resolveLocale(sender);
        // Same two-step fallback as raw, but no placeholders are applied to list entries. A
        // missing key or a value that is not a list gives an empty list.
        Object value = bundles.getOrDefault(locale, Map.of()).get(key);
        if (value == null) value = bundles.getOrDefault(defaultLocale, Map.of()).get(key);
        List<Component> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) out.add(ColorUtil.parse(String.valueOf(o)));
        }
        return out;
    }

    /* ====================================================== internals */

    private void extractBundled(String locale) {
        File target = new File(plugin.getDataFolder(), "lang/" + locale + ".yml");
        // Never overwrites, so translations edited on disk persist. Delete the file to get the
        // bundled copy back.
        if (target.exists()) return;
        target.getParentFile().mkdirs();
        try (InputStream in = plugin.getResource("lang/" + locale + ".yml")) {
            if (in == null) {
                plugin.getLogger().warning("lang/" + locale + ".yml not bundled in jar — skipped.");
                return;
            }
            // Read and written as UTF-8 so non-ASCII text survives whatever the platform charset
            // is.
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(target), StandardCharsets.UTF_8)) {
                w.write(content);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to extract lang/" + locale + ".yml: " + ex.getMessage());
        }
    }

    /** Canonicalises a locale string into the lowercase underscore form used
     * as the bundle key. {@code en-US} → {@code en_us}. */
    private static String normalize(String raw) {
        // A null locale maps to "zh_tw", the bundled default.
        if (raw == null) return "zh_tw";
        return raw.toLowerCase(Locale.ROOT).replace('-', '_').replace('.', '_');
    }

    /**
     * Nested sections and maps become dotted keys, so "a: {b: x}" is stored under "a.b", the form
     * raw() looks up.
     */
    private static Map<String, Object> flatten(Map<String, Object> input) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : input.entrySet()) {
            Object v = e.getValue();
            if (v instanceof MemorySection sec) {
                for (Map.Entry<String, Object> sub : flatten(sec.getValues(true)).entrySet()) {
                    out.put(e.getKey() + "." + sub.getKey(), sub.getValue());
                }
            } else if (v instanceof Map<?, ?>) {
                // Recurse into plain nested maps so their keys become dotted paths.
                @SuppressWarnings("unchecked")
                Map<String, Object> sub = (Map<String, Object>) v;
                for (Map.Entry<String, Object> entry : flatten(sub).entrySet()) {
                    out.put(e.getKey() + "." + entry.getKey(), entry.getValue());
                }
            } else {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    /** Builds a placeholder map from alternating key/value arguments. */
    public static Map<String, String> ph(Object... kv) {
        var m = new HashMap<String, String>();
        // Arguments are read in pairs. A trailing unpaired argument is ignored, and a null becomes
        // the text "null".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
        }
        return m;
    }
}
