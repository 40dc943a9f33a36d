// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import io.papermc.paper.threadedregions.scheduler.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.block.sign.*;
import org.bukkit.command.*;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.*;

/** The host: worlds, plug-ins, commands, permissions and the tick clock. */
public final class StandinServer implements Server {
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager(scheduler);
    private final List<StandinWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final StandinConsole console = new StandinConsole();
    private final Map<String, StandinPlayer> offline = new ConcurrentHashMap<>();

    private StandinServer() {}

    /** A fresh server, installed as Bukkit's server (replacing any previous one). */
    public static StandinServer start() {
        if (Bukkit.getServer() instanceof StandinServer old) old.scheduler.shutdown();
        StandinServer server = new StandinServer();
        Bukkit.setServer(server);
        return server;
    }

    StandinScheduler scheduler() { return scheduler; }

    public StandinWorld createWorld(String name) {
        StandinWorld w = new StandinWorld(this, name);
        worlds.add(w);
        return w;
    }

    /** Reads plugin.yml through the loader and creates the main class; the plug-in is loaded, not enabled. */
    public JavaPlugin loadPlugin(ClassLoader loader, File dataFolder) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        JavaPlugin plugin = Class.forName(String.valueOf(yml.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        section(yml, "commands").forEach((label, body) -> {
            Map<?, ?> c = body instanceof Map<?, ?> m ? m : Map.of();
            Object a = c.get("aliases");
            List<String> aliases = new ArrayList<>();
            if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(String.valueOf(a));
            PluginCommand cmd = new PluginCommand(String.valueOf(label), str(c, "description", ""), str(c, "usage", "/<command>"),
                    aliases, plugin);
            own.put(cmd.getName().toLowerCase(Locale.ROOT), cmd);
            aliases.forEach(x -> own.putIfAbsent(x.toLowerCase(Locale.ROOT), cmd));
        });
        own.forEach(commands::putIfAbsent);
        section(yml, "permissions").forEach((perm, body) -> {
            Object d = body instanceof Map<?, ?> m ? m.get("default") : null;
            if (d != null) permissionDefaults.put(String.valueOf(perm), String.valueOf(d).toLowerCase(Locale.ROOT));
        });
        plugin.init(this, String.valueOf(yml.get("name")), dataFolder, own);
        pluginManager.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    private static String str(Map<?, ?> m, String key, String def) { return m.get(key) == null ? def : String.valueOf(m.get(key)); }

    private static Map<?, ?> section(Map<?, ?> yml, String key) { return yml.get(key) instanceof Map<?, ?> m ? m : Map.of(); }

    /** Loads a plug-in jar through its own class loader (parent: the stand-in's loader; resources jar-first). */
    public JavaPlugin loadPluginJar(File jar, File dataFolder) throws Exception {
        return loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader()) {
            @Override public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        }, dataFolder);
    }

    public void enablePlugin(Plugin p) { pluginManager.enablePlugin(p); }
    public void disablePlugin(Plugin p) { pluginManager.disablePlugin(p); }

    /** Permission default from plugin.yml (true / false / op / not op); unregistered: ops only. */
    boolean permissionDefault(String permission, boolean op) {
        String d = permissionDefaults.get(permission);
        if (d == null) return op;
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** A player spawned at 0.5 64 0.5 in the first world; one who quit comes back where they left, with their gravity. */
    public StandinPlayer join(String name, boolean op, Locale locale) {
        StandinPlayer saved = offline.remove(name);
        StandinWorld w = saved != null ? saved.getWorld() : worlds.get(0);
        StandinPlayer p = new StandinPlayer(w, saved != null ? saved.getLocation() : new Location(w, 0.5, 64, 0.5), name, op, locale);
        if (saved != null) p.setGravity(saved.hasGravity());
        w.add(p);
        return p;
    }

    /** Fires PlayerQuitEvent, then keeps the player's data as it is now (as the host saves it) and removes them. */
    public void quit(StandinPlayer p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        offline.put(p.getName(), p);
        p.remove();
    }

    /** Each tick: wait for async work, run due tasks, then move entities by their velocity. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            awaitAsync();
            scheduler.runTick();
            for (StandinWorld w : worlds) w.tickEntities();
        }
    }

    public void awaitAsync() { scheduler.awaitAsync(); }
    public long currentTick() { return scheduler.currentTick(); }

    /** Fires a PlayerInteractEvent with the main hand; item is the main-hand item, null if air. */
    public PlayerInteractEvent interact(StandinPlayer p, Action action, Block clicked) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, action, hand.getType().isAir() ? null : hand, clicked, EquipmentSlot.HAND);
        pluginManager.callEvent(e);
        return e;
    }

    /** Makes the block an OAK_SIGN if needed, fires SignChangeEvent, writes the lines to the front unless cancelled. */
    public SignChangeEvent writeSign(StandinPlayer p, Block block, String... lines) {
        if (!(block.getState() instanceof Sign)) block.setType(Material.OAK_SIGN);
        List<Component> text = new ArrayList<>();
        for (int i = 0; i < 4; i++) text.add(i < lines.length ? Component.text(lines[i]) : Component.empty());
        SignChangeEvent e = new SignChangeEvent(block, p, text);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++) sign.getSide(Side.FRONT).line(i, e.lines().get(i));
            sign.update(true, false);
        }
        return e;
    }

    /** Fires an InventoryClickEvent on the player's open inventory (their own inventory when none is open). */
    public InventoryClickEvent clickSlot(StandinPlayer p, int slot) {
        InventoryClickEvent e = new InventoryClickEvent(p, p.openedInventory() != null ? p.openedInventory() : p.getInventory(), slot);
        pluginManager.callEvent(e);
        return e;
    }

    public StandinConsole getConsoleSender() { return console; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }
    @Override public BlockData createBlockData(String data) { return StandinBlockData.parse(data); }

    @Override public World getWorld(String name) {
        for (StandinWorld w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandinInventory(owner, size, title);
    }

    /** Finds the command by name or alias (case-insensitive, leading '/' optional); unknown -> false. */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null) return false;
        if (!cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)) && !cmd.getUsage().isEmpty()) {
            for (String line : cmd.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(Component.text(line));
        }
        return true;
    }
}
