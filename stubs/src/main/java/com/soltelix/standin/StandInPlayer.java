// Stand-in for a Paper server's player: stands in a world, is always online, and receives
// messages and titles as plain text.
package com.soltelix.standin;

import java.io.PrintStream;

import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class StandInPlayer extends StandInSender implements Player {

    private Location location;

    StandInPlayer(String name, PrintStream out, Location location) {
        super(name, out);
        this.location = location;
    }

    void teleport(Location to) {
        this.location = to;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public void showTitle(Title title) {
        receive("title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }
}
