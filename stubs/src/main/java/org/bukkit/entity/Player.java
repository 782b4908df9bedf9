// Stand-in for Paper's org.bukkit.entity.Player: only the members PlanetasPlugin calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    World getWorld();

    Location getLocation();

    boolean isOnline();
}
