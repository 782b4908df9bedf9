/*
 * Shows a title with a body's name in its own color and its description in gray to a player whose
 * current world is mapped to a body. Both handlers funnel into anunciar, which resolves the world
 * through the plugin's PlanetaManager, so what gets announced depends on the last config load.
 */
package com.soltelix.planetasplugin.listener;

import com.soltelix.planetasplugin.PlanetasPlugin;
import com.soltelix.planetasplugin.planeta.Planeta;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Anuncia o planeta via title ao entrar no mundo de um corpo, até no join.
 */
public final class PlayerListener implements Listener {

    /**
     * Fade-in 300 ms, stay 2 s, fade-out 500 ms, shared by every title this listener sends.
     */
    private static final Title.Times TEMPOS = Title.Times.times(
            Duration.ofMillis(300), Duration.ofSeconds(2), Duration.ofMillis(500));

    private final PlanetasPlugin plugin;

    public PlayerListener(PlanetasPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A missing key counts as true, so the join announcement is on unless the config turns it
        // off.
        if (!this.plugin.getConfig().getBoolean("avisar-no-join", true)) return;
        anunciar(event.getPlayer());
    }

    @EventHandler
    public void onMudarDeMundo(PlayerChangedWorldEvent event) {
        anunciar(event.getPlayer());
    }

    private void anunciar(Player player) {
        Planeta planeta = this.plugin.getPlanetaManager().porMundo(player.getWorld());
        // Worlds that no body claims get no title at all.
        if (planeta == null) return;

        player.showTitle(Title.title(
                Component.text(planeta.nome(), planeta.cor()),
                Component.text(planeta.descricao(), NamedTextColor.GRAY),
                TEMPOS
        ));
    }
}
