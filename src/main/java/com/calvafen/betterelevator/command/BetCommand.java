/*
 * Routes every /betterelevator subcommand. The first argument is lowercased, checked against the
 * admin or use permission, and dispatched to a private handler. Each handler checks its argument
 * count, resolves the sender to a player where a position or inventory is needed, and makes one
 * call into ElevatorService, WandService or MovementEngine. It reports the outcome through
 * LangManager keys with placeholders. onCommand returns true on every path, so the host never
 * prints its own usage line. Subcommands that read the player's position or target block refuse
 * the console; the rest also work from it.
 */
package com.calvafen.betterelevator.command;

import com.calvafen.betterelevator.BetterElevatorPlugin;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.service.ElevatorService;
import com.calvafen.betterelevator.tool.Selection;
import com.calvafen.betterelevator.util.GroupResolver;
import com.calvafen.betterelevator.util.LangManager;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import static com.calvafen.betterelevator.util.LangManager.ph;

/**
 * {@code /betterelevator} (alias {@code /bet}): each subcommand is one call into the service.
 * help, go and list need {@code betterelevator.use}; the rest need {@code betterelevator.admin}.
 */
public final class BetCommand implements CommandExecutor {

    private final BetterElevatorPlugin plugin;

    public BetCommand(BetterElevatorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments shows help. The ROOT locale keeps lowercasing from depending on the
        // server's default locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Unknown subcommands fall to help in the switch below, so they need only the use permission.
        boolean admin = List.of("wand", "create", "delete", "floor", "trigger", "speed", "stop", "cleanup", "reload").contains(sub);
        // An unknown subcommand falls through to the default help branch, so it is checked against
        // the use permission only.
        if (!sender.hasPermission(admin ? "betterelevator.admin" : "betterelevator.use")) {
            lang().send(sender, "command.no-permission");
            return true;
        }
        switch (sub) {
            case "wand" -> wand(sender);
            case "create" -> create(sender, args);
            case "delete" -> delete(sender, args);
            case "floor" -> floor(sender, args);
            case "trigger" -> trigger(sender, args);
            case "speed" -> speed(sender, args);
            case "go" -> go(sender, args);
            case "list" -> list(sender);
            case "stop" -> stop(sender, args);
            // Java evaluates the arguments left to right, so the legacy barriers are cleaned
            // before the orphan frames. Both counts go into one message.
            case "cleanup" -> lang().send(sender, "cleanup.done", ph(
                    "floors", elevators().cleanupLegacyBarriers(),
                    "entities", elevators().movement().cleanupOrphanFrames()));
            case "reload" -> {
                // The config file is reread first, because the language, group and wand reloads
                // that follow read from it. Storage, the scheduler and loaded elevators are left
                // as they are.
                plugin.reloadConfig();
                lang().reload();
                plugin.groups().reload();
                plugin.wand().reload();
                lang().send(sender, "reload.done");
            }
            default -> {
                // Help lines come from the sender's language bundle, one chat line per list entry.
                for (Component line : lang().rawList(sender, "help")) sender.sendMessage(line);
            }
        }
        return true;
    }

    private void wand(CommandSender sender) {
        Player p = player(sender);
        if (p == null) return;
        p.getInventory().addItem(new ItemStack(plugin.wand().currentMaterial()));
        lang().send(p, "wand.given", ph("material", plugin.wand().currentMaterial().name()));
    }

    private void create(CommandSender sender, String[] args) {
        // The name must be a single argument, so a name cannot contain spaces.
        if (args.length != 2) { usage(sender, "/bet create <name>"); return; }
        Player p = player(sender);
        if (p == null) return;
        Selection sel = plugin.wand().peek(p.getUniqueId());
        // peek only reads the selection, and both corners must be set before anything is created.
        if (sel == null || sel.pos1() == null || sel.pos2() == null) {
            lang().send(p, "create.incomplete");
            return;
        }
        // An empty result covers a taken name, a group elevator-count or cabin-size limit, and an
        // all-air selection; the message names all of them.
        Optional<Elevator> created = elevators().create(p, args[1], sel);
        if (created.isEmpty()) {
            lang().send(p, "create.failed", ph("name", args[1]));
            return;
        }
        Elevator e = created.get();
        // The selection is cleared only on success, so after a refusal the player can retry
        // without reselecting.
        plugin.wand().clear(p.getUniqueId());
        lang().send(p, "create.success", ph("name", e.name(), "sx", e.sizeX(), "sy", e.sizeY(), "sz", e.sizeZ()));
    }

    private void delete(CommandSender sender, String[] args) {
        if (args.length != 2) { usage(sender, "/bet delete <name>"); return; }
        lang().send(sender, elevators().delete(args[1]) ? "elevator.deleted" : "elevator.not-found", ph("name", args[1]));
    }

    private void floor(CommandSender sender, String[] args) {
        // Anything but exactly four arguments leaves the action empty, which fails the check below
        // and shows usage.
        String action = args.length == 4 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (!action.equals("add") && !action.equals("remove")) {
            usage(sender, "/bet floor <add|remove> <elevator> <floor>");
            return;
        }
        // The elevator is looked up before either action, so an unknown elevator gives not-found
        // rather than a floor message.
        Elevator e = elevators().get(args[2]);
        if (e == null) { lang().send(sender, "elevator.not-found", ph("name", args[2])); return; }
        // Removal needs no position, so it also works from the console.
        if (action.equals("remove")) {
            lang().send(sender, elevators().removeFloor(args[2], args[3]) ? "floor.removed" : "floor.not-found",
                    ph("elevator", args[2], "name", args[3]));
            return;
        }
        Player p = player(sender);
        if (p == null) return;
        // The new floor's anchor comes from the player's current location; false means the
        // elevator already has a floor with that name.
        if (!elevators().addFloor(args[2], args[3], p.getLocation())) {
            lang().send(p, "floor.exists", ph("elevator", args[2], "name", args[3]));
            return;
        }
        Floor f = e.findFloor(args[3]);
        lang().send(p, "floor.added", ph("elevator", args[2], "name", args[3],
                "x", (int) f.anchorX(), "y", (int) f.anchorY(), "z", (int) f.anchorZ()));
        // The floor is already saved at this point; a block inside the cabin space at that anchor
        // only produces a warning.
        Location block = elevators().findObstructionAt(Bukkit.getWorld(e.worldName()),
                f.anchorX(), f.anchorY(), f.anchorZ(), e.sizeX(), e.sizeY(), e.sizeZ());
        if (block != null) {
            lang().send(p, "floor.obstructed", ph("x", block.getBlockX(), "y", block.getBlockY(), "z", block.getBlockZ()));
        }
    }

    private void trigger(CommandSender sender, String[] args) {
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        // add takes exactly three arguments. remove takes exactly two, because the looked-at block
        // alone identifies the trigger.
        if (!(action.equals("add") && args.length == 3) && !(action.equals("remove") && args.length == 2)) {
            usage(sender, "/bet trigger add <elevator> | /bet trigger remove");
            return;
        }
        Player p = player(sender);
        if (p == null) return;
        // Looks at most 5 blocks along the player's view and gets null when no block is hit in
        // that range.
        Block target = p.getTargetBlockExact(5);
        if (target == null) { lang().send(p, "trigger.no-target"); return; }
        // The same placeholder map is reused. It is extended with the elevator name below for the
        // add messages, so ph must return a mutable map.
        var at = ph("x", target.getX(), "y", target.getY(), "z", target.getZ());
        if (action.equals("remove")) {
            lang().send(p, elevators().removeTrigger(target.getLocation()) ? "trigger.removed" : "trigger.not-bound", at);
            return;
        }
        // Checked first so that an unknown name gives not-found rather than already-bound.
        if (elevators().get(args[2]) == null) { lang().send(p, "elevator.not-found", ph("name", args[2])); return; }
        at.put("elevator", args[2]);
        lang().send(p, elevators().addTrigger(args[2], target.getLocation()) ? "trigger.added" : "trigger.already-bound", at);
    }

    private void speed(CommandSender sender, String[] args) {
        // A missing level or a non-number both become null and show usage, not the bad-level
        // message.
        Integer level = args.length == 3 ? parseInt(args[2]) : null;
        if (level == null) { usage(sender, "/bet speed <elevator> <level>"); return; }
        List<Double> levels = plugin.getConfig().getDoubleList("motion.speed-levels");
        // The group cap is checked before the level is set; the console has no group.
        if (sender instanceof Player p && level >= 1 && level <= levels.size() && elevators().get(args[1]) != null) {
            GroupResolver.Limits limits = plugin.groups().resolve(p);
            if (!limits.allowsSpeed(levels.get(level - 1))) {
                lang().send(p, "speed.group-limit", ph("bps", levels.get(level - 1), "max", limits.maxBlocksPerSecond()));
                return;
            }
        }
        // Only the OK status changes the elevator's speed; bps is the value from the chosen level.
        ElevatorService.SpeedChangeResult r = elevators().setSpeedLevel(args[1], level);
        switch (r.status()) {
            case OK -> lang().send(sender, "speed.set", ph("elevator", args[1], "level", level, "bps", r.bps()));
            case NOT_FOUND -> lang().send(sender, "elevator.not-found", ph("name", args[1]));
            case BAD_LEVEL -> lang().send(sender, "speed.bad-level", ph("max", r.maxLevel()));
            case NO_LEVELS -> lang().send(sender, "speed.no-levels");
        }
    }

    private void go(CommandSender sender, String[] args) {
        if (args.length != 3) { usage(sender, "/bet go <elevator> <floor>"); return; }
        Elevator e = elevators().get(args[1]);
        if (e == null) { lang().send(sender, "elevator.not-found", ph("name", args[1])); return; }
        // The floor is checked here so that an unknown floor gets its own message instead of the
        // busy one.
        if (e.findFloor(args[2]) == null) { lang().send(sender, "floor.not-found", ph("name", args[2])); return; }
        // go returns false when the ride cannot start, which is reported as busy.
        if (elevators().go(e, args[2])) lang().send(sender, "ride.starting", ph("floor", args[2]));
        else lang().send(sender, "ride.busy");
    }

    private void list(CommandSender sender) {
        if (elevators().count() == 0) { lang().send(sender, "list.empty"); return; }
        lang().send(sender, "list.header", ph("count", elevators().count()));
        // Each entry lists the elevator's current floor and all of its floor names joined by
        // commas.
        for (Elevator e : elevators().all()) {
            String floors = e.floors().stream().map(Floor::name).collect(Collectors.joining(", "));
            sender.sendMessage(lang().raw(sender, "list.entry",
                    ph("name", e.name(), "floor", e.currentFloor(), "floors", floors)));
        }
    }

    private void stop(CommandSender sender, String[] args) {
        if (args.length != 2) { usage(sender, "/bet stop <elevator>"); return; }
        // The name is not looked up. An unknown elevator therefore also answers not-running, since
        // forceClear returns true only when it stopped a ride.
        boolean stopped = elevators().movement().forceClear(args[1]);
        lang().send(sender, stopped ? "stop.done" : "stop.not-running", ph("elevator", args[1]));
    }

    /** The sender as a player, or null after telling the console it needs a position. */
    private Player player(CommandSender sender) {
        if (sender instanceof Player p) return p;
        lang().send(sender, "command.player-only");
        return null;
    }

    private void usage(CommandSender sender, String usage) {
        lang().send(sender, "command.usage", ph("usage", usage));
    }

    private static Integer parseInt(String s) {
        // Overflowing or non-numeric text returns null instead of throwing, so the caller shows
        // usage.
        try { return Integer.parseInt(s); } catch (NumberFormatException ex) { return null; }
    }

    private LangManager lang() { return plugin.lang(); }
    private ElevatorService elevators() { return plugin.elevators(); }
}
