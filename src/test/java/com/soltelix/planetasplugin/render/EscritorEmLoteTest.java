package com.soltelix.planetasplugin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltelix.planetasplugin.Servidor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EscritorEmLoteTest {

    @TempDir
    Path pasta;

    static BlocoSalvo bloco(int x, int y, int z, String estado) {
        return new BlocoSalvo(x, y, z, Bukkit.createBlockData(estado));
    }

    /**
     * The count arrives through the callback passed last; -1 would mean the writer never reported.
     */
    private static int escrever(Servidor s, World mundo, List<BlocoSalvo> acoes, List<BlocoSalvo> anteriores)
            throws InterruptedException {
        AtomicInteger escritos = new AtomicInteger(-1);
        new EscritorEmLote(s.plugin, mundo, acoes, true, anteriores, 1, 1, "teste", null, escritos::set)
                .runTaskTimer(s.plugin, 1, 1);
        s.host.tickUntilIdle();
        return escritos.get();
    }

    @Test
    void blocoQueJaEstaComoDeviaNaoERegistrado() throws Exception {
        try (Servidor s = new Servidor(pasta, "planetas: {}\n")) {
            List<BlocoSalvo> anteriores = new ArrayList<>();
            // The block at 0,10,0 already holds stone, so it counts as written but isn't recorded.
            // The other two record the air and grass_block they replace and are the only changes.
            int escritos = escrever(s, s.mundo(), List.of(bloco(0, 10, 0, "stone"),
                    bloco(-1, 65, -1, "sand"), bloco(20, 64, 0, "sand")), anteriores);
            assertEquals(3, escritos);
            assertEquals(List.of(bloco(-1, 65, -1, "air"), bloco(20, 64, 0, "grass_block")), anteriores);
            assertEquals(2, s.mundo().changedBlocks().size());
        }
    }

    @Test
    void chunkQueNaoCarregaFicaDeFora() throws Exception {
        try (Servidor s = new Servidor(pasta, "planetas: {}\n")) {
            World real = s.mundo();
            // Only chunk -1,-1 fails, so a chunk key decoded wrongly would fail another one.
            World falho = new World() {
                @Override public String getName() { return real.getName(); }
                @Override public UUID getUID() { return real.getUID(); }
                @Override public int getMinHeight() { return real.getMinHeight(); }
                @Override public int getMaxHeight() { return real.getMaxHeight(); }
                @Override public Block getBlockAt(int x, int y, int z) { return real.getBlockAt(x, y, z); }
                @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gerar) {
                    return x == -1 && z == -1 ? CompletableFuture.failedFuture(new IllegalStateException("borda"))
                            : real.getChunkAtAsync(x, z, gerar);
                }
            };
            // -5,-5 lies in chunk -1,-1 because -5 >> 4 is -1, so it fails, while 5,-5 lies in
            // chunk 0,-1 and loads.
            int escritos = escrever(s, falho, List.of(bloco(-5, 70, -5, "sand"), bloco(5, 70, -5, "sand")),
                    new ArrayList<>());
            // Only the block in the loaded chunk counts, and the failed chunk gives a single
            // warning.
            assertEquals(1, escritos);
            assertEquals("minecraft:air", s.bloco(-5, 70, -5));
            assertEquals("minecraft:sand", s.bloco(5, 70, -5));
            assertEquals(List.of("Falhei ao carregar o chunk -1,-1: borda. Esses blocos ficam de fora."), s.avisos);
        }
    }
}
