// Stand-in for Paper's org.bukkit.plugin.Plugin: only the members PlanetasPlugin calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}
