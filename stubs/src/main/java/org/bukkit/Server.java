// Stand-in for Paper's org.bukkit.Server: only the members PlanetasPlugin calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    /** Null when no loaded world has this UID. */
    World getWorld(UUID uid);
}
