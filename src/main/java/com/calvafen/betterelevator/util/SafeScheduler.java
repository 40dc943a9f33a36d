package com.calvafen.betterelevator.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Thin wrapper over the Paper region schedulers (global, region, entity, async).
 *
 * <p>While the plug-in is disabled (for example during onDisable) the host refuses new tasks, so
 * every call then runs its task at once on the calling thread instead. That keeps the shutdown
 * rollback able to put blocks back.
 */
public final class SafeScheduler {

    private final Plugin plugin;

    public SafeScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public void runAsync(Runnable r) {
        if (!plugin.isEnabled()) { r.run(); return; }
        Bukkit.getAsyncScheduler().runNow(plugin, t -> r.run());
    }

    public void runGlobal(Consumer<ScheduledTask> task) {
        if (!plugin.isEnabled()) { task.accept(null); return; }
        Bukkit.getGlobalRegionScheduler().run(plugin, task);
    }

    public void runGlobalDelayed(Consumer<ScheduledTask> task, long delayTicks) {
        if (!plugin.isEnabled()) { task.accept(null); return; }
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task, delayTicks);
    }

    /**
     * Returns null while disabled: a repeating task cannot run at once, so it is not started.
     */
    public ScheduledTask runGlobalTimer(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        if (!plugin.isEnabled()) return null;
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task, delayTicks, periodTicks);
    }

    public void runRegion(Location at, Consumer<ScheduledTask> task) {
        if (!plugin.isEnabled()) { task.accept(null); return; }
        Bukkit.getRegionScheduler().run(plugin, at, task);
    }

    public void runRegionDelayed(Location at, Consumer<ScheduledTask> task, long delayTicks) {
        if (!plugin.isEnabled()) { task.accept(null); return; }
        Bukkit.getRegionScheduler().runDelayed(plugin, at, task, delayTicks);
    }

    /**
     * Nothing runs if the entity is removed before the task does.
     */
    public void runEntity(Entity entity, Runnable r) {
        if (!plugin.isEnabled()) { r.run(); return; }
        entity.getScheduler().run(plugin, t -> r.run(), null);
    }
}
