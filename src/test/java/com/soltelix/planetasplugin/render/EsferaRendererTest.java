/*
 * Checks EsferaRenderer through /planetas. Refused renders leave the world unchanged, and a key
 * allows one operation at a time. A re-render puts the old build back first, and a saved render in
 * an unloaded world is kept. A build cut off by shutdown can still be removed after a restart.
 */
package com.soltelix.planetasplugin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltelix.planetasplugin.Servidor;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EsferaRendererTest {

    /**
     * blocos-por-tick 20 spreads a radius-4 sphere over many ticks, which the busy and interrupted
     * tests rely on.
     */
    static final String CONFIG = """
            render: {blocos-por-tick: 20}
            sistema: {unidade: 6, compressao: 1, escala: 1}
            planetas:
              terra: {nome: Terra, raio: 4, orbita: {ua: 1}}
              sol: {nome: Sol, raio: 4, orbita: {ua: 0}}
              anao: {nome: Anao, raio: 2, textura: terra}
              gigante: {nome: Gigante, raio: 65, textura: terra}
              "terra!": {nome: Terra2, raio: 4, textura: terra}
            """;

    @TempDir
    Path pasta;

    @Test
    void recusasDeixamOMundoComoEsta() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            // anao is below the minimum radius 3 and gigante above the maximum 64. "terra!" fails
            // as a file name, and from y 316 a radius-4 sphere would pass the world's top.
            s.digitar("planetas renderizar anao");
            s.digitar("planetas renderizar gigante");
            s.digitar("planetas renderizar terra!");
            s.host.execute("tp world 0 316 0");
            s.digitar("planetas renderizar terra");
            // Each texture line precedes its refusal because the command loads the texture before
            // the renderer validates.
            assertEquals(List.of(
                    "Textura: terra.txt (2x2)", "Anao: raio deve estar entre 3 e 64 (veio 2).",
                    "Textura: terra.txt (2x2)", "Gigante: raio deve estar entre 3 e 64 (veio 65).",
                    "Textura: terra.txt (2x2)", "O id 'terra!' nao serve como nome de arquivo, entao este render"
                            + " nao sobreviveria a um restart.",
                    "Textura: terra.txt (2x2)", "Terra nao cabe na altura do mundo nesse ponto."),
                    s.jogador.received());
            assertEquals(Map.of(), s.mundo().changedBlocks());
        }
    }

    @Test
    void ocupadoRecusaOutraOperacaoNoMesmoId() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            // Sent without ticking, so the first render is still running when the other two arrive
            // and both are refused.
            s.host.execute("/planetas renderizar terra");
            s.host.execute("/planetas renderizar terra");
            s.host.execute("/planetas remover terra");
            long recusas = s.jogador.received().stream()
                    .filter(m -> m.equals("Ja ha uma operacao em andamento em 'terra'. Espere ela terminar.")).count();
            assertEquals(2, recusas);
            // Lets the first render finish before the server closes.
            s.host.tickUntilIdle();
        }
    }

    @Test
    void refazerDevolveOAntigoAntesDeConstruirONovo() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.digitar("planetas renderizar terra");
            // Moved 100 blocks along X so the new sphere doesn't overlap the old one, and 4,65,0
            // can be checked as restored.
            s.host.execute("tp world 100 65 0");
            s.digitar("planetas renderizar terra");
            assertEquals("minecraft:air", s.bloco(4, 65, 0));
            assertEquals("minecraft:blue_concrete", s.bloco(104, 65, 0));
            assertTrue(s.jogador.received().stream().anyMatch(m -> m.startsWith("Render anterior desfeito: ")));

            s.digitar("planetas remover terra");
            assertEquals(Map.of(), s.mundo().changedBlocks());

            // Sistema overlaps Sol and Terra; putting back in reverse order ends on the terrain.
            s.digitar("planetas sistema");
            s.digitar("planetas remover sistema");
            assertEquals(Map.of(), s.mundo().changedBlocks());
        }
    }

    @Test
    void refazerComOMundoDoAntigoDescarregadoMantemORegistroDele() throws Exception {
        // A record for terra in a world UUID the server doesn't have, written before the plugin
        // starts.
        RegistroRenders registro = new RegistroRenders(pasta.resolve("plugins/PlanetasPlugin/renders"),
                Logger.getLogger("EsferaRendererTest"));
        UUID outroMundo = UUID.randomUUID();
        List<BlocoSalvo> antigos = List.of(new BlocoSalvo(0, 70, 0, Bukkit.createBlockData("air")));
        registro.salvar("terra", outroMundo, antigos);
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.digitar("planetas renderizar terra");
            assertTrue(s.jogador.received().contains("O mundo desse render nao esta carregado."));
            assertEquals(Map.of(), s.mundo().changedBlocks());
        }
        // Read back unchanged after shutdown, so the refused re-render did not delete the old
        // record.
        assertEquals(new RegistroRenders.Salvo(outroMundo, antigos), registro.carregar("terra"));
    }

    @Test
    void pararNoMeioGuardaOQueJaFoiTrocado() throws Exception {
        try (Servidor s = new Servidor(pasta, CONFIG)) {
            s.host.execute("/planetas renderizar terra");
            // Ticks until at least 40 blocks changed, capped at 10000 rounds, then closes the
            // server mid-build.
            for (int i = 0; i < 10_000 && s.mundo().changedBlocks().size() < 40; i++) {
                s.host.tick();
                Thread.sleep(1);
            }
            assertFalse(s.jogador.received().stream().anyMatch(m -> m.startsWith("Terra pronto")));
        }
        // The restart uses the bundled config, so removal relies on the saved record of the blocks
        // changed before shutdown.
        try (Servidor s = new Servidor(pasta, null)) {
            s.digitar("planetas remover terra");
            assertEquals(Map.of(), s.mundo().changedBlocks());
        }
    }
}
