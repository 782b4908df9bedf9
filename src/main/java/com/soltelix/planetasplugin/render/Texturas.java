package com.soltelix.planetasplugin.render;

import com.soltelix.planetasplugin.PlanetasPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Catalogo das texturas conhecidas e onde elas moram.
 */
public final class Texturas {

    /** Ids das texturas embutidas no plugin. */
    public static final String[] EMBUTIDAS = {
            "sol", "mercurio", "venus", "terra", "lua", "marte",
            "asteroides", "jupiter", "io", "europa", "ganimedes", "calisto",
            "saturno", "tita", "encelado", "urano", "netuno", "triton",
            "ceres", "plutao", "caronte", "haumea", "makemake", "eris", "sedna", "quaoar",
            "cometa", "betelgeuse", "sirius", "proxima", "buraco-negro"
    };

    private Texturas() { }

    public static Path pasta(PlanetasPlugin plugin) {
        // Resolved under the plugin data folder, so nothing is created here.
        return plugin.getDataFolder().toPath().resolve("texturas");
    }

    /**
     * PNG vence um .txt com o mesmo nome.
     *
     * @throws IOException com os caminhos procurados quando nenhum existe.
     */
    public static Textura carregar(PlanetasPlugin plugin, String id) throws IOException {
        Path pasta = pasta(plugin);

        Path png = pasta.resolve(id + ".png");
        // PNG is checked first, so a .txt with the same id is ignored while the PNG exists.
        if (Files.isRegularFile(png)) return TexturaImagem.carregar(png);

        Path txt = pasta.resolve(id + ".txt");
        if (Files.isRegularFile(txt)) return TexturaAscii.carregar(txt);

        // The message names both searched paths.
        throw new IOException("nenhuma textura para '" + id + "'. Esperado " + png + " ou " + txt);
    }
}
