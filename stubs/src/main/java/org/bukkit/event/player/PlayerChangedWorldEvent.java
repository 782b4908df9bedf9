// Stand-in for Paper's org.bukkit.event.player.PlayerChangedWorldEvent: fired after the player
// has moved into another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
