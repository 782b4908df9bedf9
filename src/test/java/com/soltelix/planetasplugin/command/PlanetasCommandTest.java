/*
 * Drives /planetas as the joined player and checks the resulting blocks, messages and files.
 * CONFIG gives a small system: Sol at ua 0, Terra at ua 1 with Lua orbiting it, Marte with a
 * texture that can't be loaded, and Sirius with no orbit. Each test opens its own server on a
 * temporary folder, and one restarts on the same folder to test persistence.
 */
package com.soltelix.planetasplugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltelix.planetasplugin.Servidor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanetasCommandTest {

    static final String CONFIG = """
            sistema: {unidade: 40, compressao: 1, escala: 1, folga-luas: 2}
            planetas:
              sol: {nome: Sol, raio: 6, orbita: {ua: 0}}
              terra: {nome: Terra, raio: 4, orbita: {ua: 1}}
              lua: {nome: Lua, raio: 3, orbita: {de: terra}}
              marte: {nome: Marte, raio: 3, textura: sumiu, orbita: {ua: 2}}
              sirius: {nome: Sirius, raio: 5}
            """;

    @TempDir
    Path pasta;

    @Test
    void renderizarERemoverDevolvemOTerreno() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.digitar("planetas renderizar terra");
            // The player stands at 0,65,0 and Terra's radius is 4, so 4,65,0 is its +X surface.
            assertEquals("minecraft:blue_concrete", s.bloco(4, 65, 0));
            assertTrue(s.jogador.received().contains("Textura: terra.txt (2x2)"));
            assertTrue(s.jogador.received().getLast().startsWith("Terra pronto: "));

            s.digitar("planetas remover terra");
            // An empty change map means every block the render wrote was put back.
            assertEquals(Map.of(), s.mundo().changedBlocks());
            assertTrue(s.jogador.received().getLast().startsWith("Terra removido: "));
        }
    }

    @Test
    void sistemaPoeOsCorposComOrbita() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.digitar("planetas sistema");
            List<String> recebidas = s.jogador.received();
            assertTrue(recebidas.stream().anyMatch(m -> m.startsWith("Marte ficou de fora: nenhuma textura")));
            assertTrue(recebidas.contains("O sistema se estende 44 blocos a partir de voce."));
            // Sol's surface at x 6 matches its radius 6, and Terra's block at x 44 matches the
            // reported extent.
            assertEquals("minecraft:orange_concrete", s.bloco(6, 65, 0));
            assertEquals("minecraft:blue_concrete", s.bloco(44, 65, 0));
            // The moon stacks on +Z past Terra's reach and the gap: 4 + 2 + 3.
            assertEquals("minecraft:white_concrete", s.bloco(43, 65, 9));
            assertFalse(s.mundo().changedBlocks().containsValue(
                    org.bukkit.Material.LIGHT_BLUE_CONCRETE.createBlockData()), "Sirius nao tem orbita");

            s.digitar("planetas remover sistema");
            assertEquals(Map.of(), s.mundo().changedBlocks());
        }
    }

    @Test
    void listaUmaLinhaPorCorpoComMarcas() throws Exception {
        try (Servidor s = new Servidor(pasta, null)) {
            s.digitar("planetas lista");
            List<String> linhas = s.jogador.received();
            // A null config uses the bundled config.yml, which defines 31 bodies.
            assertTrue(linhas.contains("31 corpo(s) carregado(s):"));
            assertTrue(linhas.contains("saturno - Saturno, raio 30 [aneis] [sistema]"));
            assertTrue(linhas.contains("asteroides - Cinturao de Asteroides, raio 20 [campo] [sistema]"));
            assertTrue(linhas.contains("cometa - Cometa Halley, raio 3 [cauda] [sistema]"));
            assertTrue(linhas.contains("haumea - Haumea, raio 6 [achatado] [sistema]"));
            assertTrue(linhas.contains("sirius - Sirius, raio 20"));
        }
    }

    @Test
    void recarregarLeOConfigEditado() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            // Rewritten on disk after start-up, so only recarregar can make eris the single loaded
            // body.
            Files.writeString(pasta.resolve("plugins/PlanetasPlugin/config.yml"),
                    "planetas:\n  eris: {nome: Eris, raio: 4}\n");
            s.digitar("planetas recarregar");
            assertEquals("Config recarregado: 1 corpo(s).", s.jogador.received().getLast());
            assertEquals(List.of("eris"), List.copyOf(s.plugin.getPlanetaManager().ids()));
        }
    }

    @Test
    void completaSubcomandosIdsEChaves() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            var comando = s.plugin.getCommand("planetas");
            assertEquals(List.of("renderizar", "remover", "recarregar"),
                    comando.tabComplete(s.jogador, "planetas", new String[]{"re"}));
            assertEquals(List.of("sol", "sirius"),
                    comando.tabComplete(s.jogador, "planetas", new String[]{"renderizar", "s"}));
            s.digitar("planetas renderizar terra");
            // remover completes only to keys with a saved render, so this works only after the
            // render above.
            assertEquals(List.of("terra"), comando.tabComplete(s.jogador, "planetas", new String[]{"remover", ""}));
            assertEquals(List.of(), comando.tabComplete(s.jogador, "planetas", new String[]{"lista", ""}));
        }
    }

    @Test
    void removerDepoisDeUmRestartUsaOArquivo() throws Exception {
        // The first server closes with terra rendered. The second starts with the bundled config,
        // so remover must rely on the file saved in renders.
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.digitar("planetas renderizar terra");
        }
        try (Servidor s = new Servidor(pasta, null)) {
            assertFalse(s.mundo().changedBlocks().isEmpty());
            s.digitar("planetas remover terra");
            assertEquals(Map.of(), s.mundo().changedBlocks());
            // The saved file is deleted once its blocks are put back.
            assertFalse(Files.exists(pasta.resolve("plugins/PlanetasPlugin/renders/terra.bin.gz")));
        }
    }

    @Test
    void recusas() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.digitar("planetas renderizar plutao");
            s.digitar("planetas renderizar marte");
            s.digitar("planetas remover nada");
            s.digitar("planetas voar");
            List<String> recebidas = s.jogador.received();
            // Messages arrive in command order: unknown body, failed texture, unknown key, then
            // usage for the unknown subcommand.
            assertEquals("Corpo desconhecido: 'plutao'. Veja /planetas lista.", recebidas.get(0));
            assertTrue(recebidas.get(1).startsWith("Textura de Marte falhou: nenhuma textura para 'sumiu'"));
            assertEquals("Nada salvo com a chave 'nada'.", recebidas.get(2));
            assertTrue(recebidas.get(3).startsWith("Uso: /planetas <renderizar <id>|"));

            // Without a leading slash the console runs it, and the console has no position, so
            // sistema is refused and nothing is built.
            s.host.execute("planetas sistema");
            assertEquals(List.of("Use este comando dentro do jogo."), s.host.console().received());
            assertEquals(Map.of(), s.mundo().changedBlocks());
        }
    }
}
