// Stand-in for Paper's org.bukkit.plugin.PluginManager: registers listeners and hands events to
// the @EventHandler methods of enabled plug-ins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {

    private record Handler(Listener listener, Method method, Plugin plugin) { }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /**
     * No check that the plug-in is enabled, where Paper throws IllegalPluginAccessException; only
     * public methods are found, while Paper also takes declared private ones.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order; Paper orders them by EventPriority.
        for (Handler handler : handlers) {
            if (!handler.plugin().isEnabled()
                    || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                        + event.getClass().getSimpleName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Called by the stand-in server when a plug-in is disabled. */
    public void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
