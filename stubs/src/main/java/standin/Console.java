// Stand-in console for the Paper server (stubs/): runs the plug-in jar and reads one action a line from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    static final String USAGE = "usage: join <player> [op] [locale] | quit <player> | as <player> | tp|look|set|left|right|block <x> <y> <z> ..."
            + " | hold <MATERIAL> | fill <x1> <y1> <z1> <x2> <y2> <z2> <blockdata> | sign <x> <y> <z> <l1>|<l2>|<l3>|<l4>"
            + " | slot <n> | close | /<command> | console /<command> | tick <n> | entities | where | restart | stop";

    final StandinServer server = StandinServer.start();
    final StandinWorld world = server.createWorld("world");
    final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    final Map<String, String> shownInv = new LinkedHashMap<>();
    JavaPlugin plugin;
    StandinPlayer current;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -jar betterelevator-stubs.jar <plugin.jar> [data-folder] < script.txt");
            System.exit(2);
        }
        Console c = new Console();
        c.plugin = c.server.loadPluginJar(new File(args[0]), new File(args.length > 1 ? args[1] : "run"));
        c.server.enablePlugin(c.plugin);
        c.report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (!c.run(line)) break;
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                System.out.println("! bad arguments; " + USAGE);
            } catch (Exception e) {
                System.out.println("! " + e);
                e.printStackTrace();
            }
            c.report();
        }
        c.stop();
    }

    void stop() {
        server.awaitAsync();
        server.disablePlugin(plugin);
        report();
        System.exit(0);
    }

    boolean run(String line) {
        String[] a = line.split("\\s+");
        String op = a[0].toLowerCase(Locale.ROOT);
        if (line.startsWith("/")) {
            // A line that starts with a slash runs as the current player, which throws when no
            // player has joined. On the Paper console, typed commands run as the console sender;
            // here that needs the console prefix.
            if (!server.dispatchCommand(player(), line.substring(1))) System.out.println("! unknown command");
            return true;
        }
        switch (op) {
            case "join" -> {
                boolean isOp = false;
                Locale loc = Locale.US;
                for (int i = 2; i < a.length; i++) {
                    if (a[i].equalsIgnoreCase("op")) isOp = true;
                    else loc = Locale.forLanguageTag(a[i].replace('_', '-'));
                }
                current = server.join(a[1], isOp, loc);
                players.put(a[1], current);
            }
            case "quit" -> server.quit(players.get(a[1]));
            case "as" -> {
                current = players.get(a[1]);
                if (current == null) System.out.println("! no player " + a[1]);
            }
            case "tp" -> player().teleportTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "look" -> player().setTargetBlock(block(a, 1));
            case "hold" -> {
                Material m = Material.matchMaterial(a[1]);
                if (m == null) throw new IllegalArgumentException("unknown material " + a[1]);
                player().getInventory().setItemInMainHand(new ItemStack(m));
            }
            case "set" -> block(a, 1).setBlockData(Bukkit.createBlockData(a[4]), false);
            case "fill" -> {
                int[] p = new int[6];
                for (int i = 0; i < 6; i++) p[i] = Integer.parseInt(a[i + 1]);
                for (int x = Math.min(p[0], p[3]); x <= Math.max(p[0], p[3]); x++)
                    for (int y = Math.min(p[1], p[4]); y <= Math.max(p[1], p[4]); y++)
                        for (int z = Math.min(p[2], p[5]); z <= Math.max(p[2], p[5]); z++)
                            world.getBlockAt(x, y, z).setBlockData(Bukkit.createBlockData(a[7]), false);
            }
            case "left" -> server.interact(player(), Action.LEFT_CLICK_BLOCK, block(a, 1));
            case "right" -> server.interact(player(), Action.RIGHT_CLICK_BLOCK, block(a, 1));
            case "sign" -> {
                String[] s = line.split("\\s+", 5);
                server.writeSign(player(), block(a, 1), s.length > 4 ? s[4].split("\\|", -1) : new String[0]);
            }
            case "slot" -> {
                if (player().openedInventory() == null) System.out.println("! no open inventory");
                else server.clickSlot(player(), Integer.parseInt(a[1]));
            }
            case "close" -> player().closeInventory();
            case "console" -> {
                String cmd = line.substring(7).trim();
                if (!server.dispatchCommand(server.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd))
                    System.out.println("! unknown command");
            }
            case "tick" -> server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "block" -> printBlock(block(a, 1));
            case "entities" -> {
                for (Entity e : world.getEntities())
                    System.out.println("  " + type(e) + (e instanceof Player p ? " " + p.getName() : "") + (e.getScoreboardTags().isEmpty() ? "" : " " + e.getScoreboardTags())
                            + " at " + pos(e.getLocation()));
            }
            case "where" -> System.out.println("[" + player().getName() + "] " + pos(player().getLocation()) + (player().hasGravity() ? "" : " (no gravity)"));
            // Restart disables and re-enables only the loaded plug-in, in the same process, and
            // keeps the same world, blocks and players. Paper's restart command instead shuts the
            // whole server down.
            case "restart" -> {
                server.awaitAsync();
                server.disablePlugin(plugin);
                server.enablePlugin(plugin);
            }
            case "stop" -> { return false; }
            default -> System.out.println(USAGE);
        }
        return true;
    }

    StandinPlayer player() {
        if (current == null) throw new IllegalStateException("no player: use join <player> first");
        return current;
    }

    Block block(String[] a, int i) {
        return world.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    void printBlock(Block b) {
        BlockState st = b.getState();
        System.out.println("  " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getBlockData().getAsString());
        if (st instanceof Sign s) {
            System.out.println("  front: " + String.join(" | ", plain(s.getSide(Side.FRONT).lines())));
            System.out.println("  back: " + String.join(" | ", plain(s.getSide(Side.BACK).lines())));
        }
        if (st instanceof Nameable n && n.customName() != null) System.out.println("  name: " + plain(n.customName()));
        if (st instanceof InventoryHolder h) System.out.print(slots(h.getInventory()));
    }

    /** Await async work, then print new messages and changed inventories. */
    void report() {
        server.awaitAsync();
        server.getConsoleSender().messages().clear(); // StandinConsole prints its messages itself
        for (StandinPlayer p : players.values()) {
            for (String m : p.messages()) System.out.println("[" + p.getName() + "] " + m);
            p.messages().clear();
            Inventory inv = p.openedInventory();
            String now = inv == null ? "[" + p.getName() + "] inventory closed\n"
                    : "[" + p.getName() + "] inventory \"" + plain(p.openedTitle()) + "\"\n" + slots(inv);
            String was = shownInv.put(p.getName(), now);
            if (!now.equals(was) && (was != null || inv != null)) System.out.print(now);
        }
    }

    static String slots(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) continue;
            Component name = it.hasItemMeta() ? it.getItemMeta().displayName() : null;
            sb.append("  ").append(i).append(": ").append(name != null ? plain(name) : it.getType().name())
                    .append(it.getAmount() > 1 ? " x" + it.getAmount() : "").append('\n');
        }
        return sb.toString();
    }

    static String type(Entity e) {
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass())
            for (Class<?> i : c.getInterfaces())
                if (i.getPackageName().equals("org.bukkit.entity")) return i.getSimpleName();
        return e.getClass().getSimpleName();
    }

    static String pos(Location l) {
        return l.getWorld().getName() + " " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ());
    }

    static String num(double d) {
        return BigDecimal.valueOf(Math.round(d * 1000) / 1000.0).stripTrailingZeros().toPlainString();
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    static List<String> plain(List<Component> cs) {
        List<String> out = new ArrayList<>();
        for (Component c : cs) out.add(plain(c));
        return out;
    }
}
