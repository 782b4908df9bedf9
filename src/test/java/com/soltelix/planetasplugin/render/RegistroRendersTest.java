/*
 * Checks that RegistroRenders keeps a world UUID with a list of BlocoSalvo in one gzip file per
 * key inside a JUnit temporary folder and reads them back. Each test calls registro() again for
 * every step, so each load runs on a new instance and has to read the file. The hand-written files
 * follow the binary layout: a four-letter signature, a version, the UUID as two longs, a palette
 * of block-state strings, and then positions that point into the palette.
 */
package com.soltelix.planetasplugin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistroRendersTest {

    static final UUID MUNDO = UUID.randomUUID();

    @TempDir
    Path pasta;

    RegistroRenders registro() {
        return new RegistroRenders(pasta, Logger.getLogger("RegistroRendersTest"));
    }

    static BlocoSalvo bloco(int x, int y, int z, String estado) {
        return new BlocoSalvo(x, y, z, Bukkit.createBlockData(estado));
    }

    @Test
    void guardaEDevolveOsBlocosEmOrdem() {
        List<BlocoSalvo> blocos = List.of(bloco(1, 2, 3, "stone"), bloco(-5, 70, -9, "sand"), bloco(4, -64, 4, "stone"));
        registro().salvar("terra", MUNDO, blocos);
        // Loading "Terra" finds what was saved as "terra", so keys are expected to ignore case.
        // The record compares the world and the blocks in order, including negative coordinates
        // and y = -64.
        assertEquals(new RegistroRenders.Salvo(MUNDO, blocos), registro().carregar("Terra"));
        assertEquals(Set.of("terra"), registro().chaves());
    }

    @Test
    void listaVaziaApagaEChaveInvalidaNaoGrava() throws IOException {
        registro().salvar("terra", MUNDO, List.of(bloco(0, 0, 0, "sand")));
        // Saving an empty list is expected to delete the existing entry rather than write an empty
        // file.
        registro().salvar("terra", MUNDO, List.of());
        assertFalse(registro().existe("terra"));

        registro().salvar("terra nova", MUNDO, List.of(bloco(0, 0, 0, "sand")));
        // A key with a space is rejected and nothing is written, so the folder is still empty,
        // since the earlier terra file is already gone.
        assertEquals(0, Files.list(pasta).count());
    }

    /** Um arquivo escrito a mao: um bloco por estado da paleta, em x = 0, 1, 2... */
    private void gravar(String assinatura, int versao, String... estados) throws IOException {
        // carregar("x") reads this name, so stored files are expected to be named after the key
        // plus .bin.gz.
        try (var dados = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(pasta.resolve("x.bin.gz"))))) {
            dados.writeBytes(assinatura);
            dados.writeInt(versao);
            dados.writeLong(MUNDO.getMostSignificantBits());
            dados.writeLong(MUNDO.getLeastSignificantBits());
            dados.writeInt(estados.length);
            for (String estado : estados) dados.writeUTF(estado);
            // Each position is x = i, y = 0, z = 0 with palette index i as a short, so the block
            // at x = 1 points to the second state.
            dados.writeInt(estados.length);
            for (int i = 0; i < estados.length; i++) {
                dados.writeInt(i);
                dados.writeInt(0);
                dados.writeInt(0);
                dados.writeShort(i);
            }
        }
    }

    @Test
    void estadoDesconhecidoSoDeixaDeForaAsSuasPosicoes() throws IOException {
        gravar("PLNT", 1, "minecraft:sand", "minecraft:nao_existe", "minecraft:stone");
        // The state at palette index 1 cannot be parsed, so only the block at x = 1 is dropped,
        // and the blocks at x = 0 and x = 2 still load.
        assertEquals(List.of(bloco(0, 0, 0, "sand"), bloco(2, 0, 0, "stone")), registro().carregar("x").blocos());
    }

    @Test
    void recusaArquivoQueNaoEDoPlugin() throws IOException {
        gravar("XXXX", 1, "minecraft:sand");
        // A wrong signature, version 2, a file that is not gzip and a key with no file are each
        // expected to give null rather than throw.
        assertNull(registro().carregar("x"));
        gravar("PLNT", 2, "minecraft:sand");
        assertNull(registro().carregar("x"));
        Files.writeString(pasta.resolve("x.bin.gz"), "sem gzip");
        assertNull(registro().carregar("x"));
        assertNull(registro().carregar("nada"));
    }
}
