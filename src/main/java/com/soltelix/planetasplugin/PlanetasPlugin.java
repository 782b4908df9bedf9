/*
 * Starts the plugin by writing the default config and any bundled texture missing from the data
 * folder, then loading the bodies. It builds one sphere renderer over a render registry kept in
 * the renders folder, registers the player listener, and makes one object both executor and tab
 * completer of /planetas. The manager is built and loaded before the command is wired, so the
 * first /planetas already sees the bodies. onDisable hands shutdown to the renderer.
 */
package com.soltelix.planetasplugin;

import com.soltelix.planetasplugin.command.PlanetasCommand;
import com.soltelix.planetasplugin.listener.PlayerListener;
import com.soltelix.planetasplugin.planeta.PlanetaManager;
import com.soltelix.planetasplugin.render.EsferaRenderer;
import com.soltelix.planetasplugin.render.RegistroRenders;
import com.soltelix.planetasplugin.render.Texturas;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlanetasPlugin extends JavaPlugin {

    private PlanetaManager planetaManager;
    private EsferaRenderer renderer;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Only textures not yet in the folder are written, so a texture the admin edited stays.
        for (String id : Texturas.EMBUTIDAS) {
            String caminho = "texturas/" + id + ".txt";
            if (!new File(getDataFolder(), caminho).exists()) saveResource(caminho, false);
        }

        this.planetaManager = new PlanetaManager(this);
        this.planetaManager.carregar();
        this.renderer = new EsferaRenderer(this,
                new RegistroRenders(getDataFolder().toPath().resolve("renders"), getLogger()));

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        PlanetasCommand comando = new PlanetasCommand(this, this.renderer);
        // plugin.yml must declare planetas, since getCommand returns null for an undeclared
        // command and the next line uses the result.
        PluginCommand planetas = getCommand("planetas");
        planetas.setExecutor(comando);
        planetas.setTabCompleter(comando);
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before creating it.
        if (this.renderer != null) this.renderer.desligar();
    }

    public PlanetaManager getPlanetaManager() {
        return this.planetaManager;
    }
}
