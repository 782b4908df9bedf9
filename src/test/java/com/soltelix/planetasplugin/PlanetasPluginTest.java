package com.soltelix.planetasplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soltelix.planetasplugin.planeta.Planeta;
import com.soltelix.planetasplugin.render.EsferaRenderer;
import com.soltelix.planetasplugin.render.RegistroRenders;
import com.soltelix.planetasplugin.render.Texturas;
import com.soltelix.planetasplugin.render.Trabalho;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanetasPluginTest {

    @TempDir
    Path pasta;

    @Test
    void iniciaComOsCorposEAsTexturasEmbutidas() throws Exception {
        Path texturas = pasta.resolve("plugins/PlanetasPlugin/texturas");
        Files.createDirectories(texturas);
        // Written with content different from the bundled file, so the test can tell whether
        // onEnable overwrote it.
        Files.writeString(texturas.resolve("lua.txt"), "2 2\n= x snow_block\nxx\nxx\n");

        try (Servidor s = new Servidor(pasta, null)) {
            // The count includes the pre-written lua.txt, so it checks both the copy and the skip.
            assertEquals(31, Files.list(texturas).count());
            // A texture already in the folder is kept.
            assertEquals("2 2\n= x snow_block\nxx\nxx\n", Files.readString(texturas.resolve("lua.txt")));
            assertEquals(List.of(), s.avisos);
            assertEquals(List.of("title: Terra | O planeta azul"), s.jogador.received());

            // Every default body fits at the player's position with its own texture.
            EsferaRenderer renderer = new EsferaRenderer(s.plugin, new RegistroRenders(pasta, s.plugin.getLogger()));
            assertEquals(31, s.plugin.getPlanetaManager().todos().size());
            for (Planeta p : s.plugin.getPlanetaManager().todos()) {
                Trabalho t = new Trabalho(p, 0, 65, 0, p.raio(), Texturas.carregar(s.plugin, p.textura()));
                // validar returns null for an acceptable job; the body id labels any failure.
                assertNull(renderer.validar(t, s.mundo()), p.id());
            }
        }
    }

    @Test
    void anunciaAoTrocarDeMundoMesmoSemAvisoNoJoin() throws Exception {
        String config = """
                avisar-no-join: false
                planetas:
                  terra: {nome: Terra, descricao: Azul, mundo: world}
                  venus: {nome: Venus, descricao: Quente, mundo: world_nether}
                """;
        try (Servidor s = new Servidor(pasta, config)) {
            // The nether gives Venus and the End has no body, so nothing is sent; returning to
            // world gives Terra.
            s.host.execute("tp world_nether 0 70 0");
            s.host.execute("tp world_the_end 0 70 0");
            s.host.execute("tp world 0 70 0");
            assertEquals(List.of("title: Venus | Quente", "title: Terra | Azul"), s.jogador.received());
        }
    }
}
