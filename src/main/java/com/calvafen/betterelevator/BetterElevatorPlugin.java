package com.calvafen.betterelevator;

import com.calvafen.betterelevator.command.BetCommand;
import com.calvafen.betterelevator.listener.SignListener;
import com.calvafen.betterelevator.listener.TriggerListener;
import com.calvafen.betterelevator.listener.WandListener;
import com.calvafen.betterelevator.movement.MovementEngine;
import com.calvafen.betterelevator.service.ElevatorService;
import com.calvafen.betterelevator.storage.StorageFactory;
import com.calvafen.betterelevator.storage.StorageProvider;
import com.calvafen.betterelevator.storage.YamlStorage;
import com.calvafen.betterelevator.tool.WandService;
import com.calvafen.betterelevator.util.GroupResolver;
import com.calvafen.betterelevator.util.LangManager;
import com.calvafen.betterelevator.util.SafeScheduler;

import org.bukkit.World;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point: builds the services and joins them to the listeners and the command.
 */
public final class BetterElevatorPlugin extends JavaPlugin {

    private LangManager lang;
    private GroupResolver groups;
    private WandService wand;
    private SafeScheduler scheduler;
    private ElevatorService elevators;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        lang = new LangManager(this);
        lang.reload();
        groups = new GroupResolver(this);
        groups.reload();
        wand = new WandService(this);
        wand.reload();
        scheduler = new SafeScheduler(this);

        StorageProvider storage = StorageFactory.build(this);
        try {
            storage.init();
        } catch (Exception ex) {
            // A backend that cannot start (e.g. MySQL unreachable) falls back to the yaml files.
            getLogger().warning("Storage [" + storage.name() + "] init failed: " + ex.getMessage() + " — falling back to yaml.");
            YamlStorage yaml = new YamlStorage(this);
            yaml.init();
            storage = yaml;
        }
        MovementEngine movement = new MovementEngine(this, scheduler, storage);
        elevators = new ElevatorService(this, scheduler, storage, movement, groups);
        elevators.loadAllAsync(null);

        // The sign listener comes before the trigger listener, so a sign that is itself a trigger
        // block rides (pattern C) instead of opening the floor menu.
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new WandListener(this), this);
        pm.registerEvents(new SignListener(this), this);
        pm.registerEvents(new TriggerListener(this), this);
        getCommand("betterelevator").setExecutor(new BetCommand(this));
    }

    @Override
    public void onDisable() {
        if (elevators != null) elevators.shutdown();
    }

    public ElevatorService elevators() { return elevators; }
    public LangManager lang() { return lang; }
    public GroupResolver groups() { return groups; }
    public WandService wand() { return wand; }
    public SafeScheduler scheduler() { return scheduler; }

    /**
     * False for worlds listed under {@code disabled-worlds} in config.yml.
     */
    public boolean isWorldAllowed(World world) {
        return !getConfig().getStringList("disabled-worlds").contains(world.getName());
    }
}
