// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, boolean ignoreCancelled) {}

    private final StandinScheduler scheduler;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandinPluginManager(StandinScheduler scheduler) { this.scheduler = scheduler; }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Method[] methods = listener.getClass().getDeclaredMethods();
        // Event priority is ignored, unlike Bukkit. Handlers run in registration order, and within
        // one listener by method name, so a HIGHEST handler registered first still runs before a
        // LOWEST one.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.ignoreCancelled()));
        }
    }

    @Override public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
