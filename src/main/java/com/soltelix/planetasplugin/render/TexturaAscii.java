/*
 * Builds a texture from a text file: a "<width> <height>" header, legend lines starting with "="
 * that map one character to a block material, then exactly height rows of width symbols. Blank
 * lines and lines starting with ";" are dropped before parsing. carregar checks each part and
 * throws IOException with the file name; amostrar maps latitude and longitude onto the grid cells.
 */
package com.soltelix.planetasplugin.render;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Textura montada com caracteres num arquivo de texto, um simbolo por celula,
 * com uma legenda que liga cada simbolo a um bloco.
 */
public final class TexturaAscii implements Textura {

    /**
     * carregar guarantees a width and height of at least 2.
     */
    private final int largura;
    private final int altura;
    /** Em ordem de linha: {@code celulas[y * largura + x]}. latitude +90 e a linha 0. */
    private final BlockData[] celulas;
    private final String origem;

    private TexturaAscii(int largura, int altura, BlockData[] celulas, String origem) {
        this.largura = largura;
        this.altura = altura;
        this.celulas = celulas;
        this.origem = origem;
    }

    /**
     * @throws IOException com a linha errada e o porque.
     */
    public static TexturaAscii carregar(Path arquivo) throws IOException {
        String nome = arquivo.getFileName().toString();
        var uteis = new ArrayList<String>();
        for (String linha : Files.readAllLines(arquivo, StandardCharsets.UTF_8)) {
            // Whitespace at both ends is removed before the length check, so a grid row cannot
            // begin or end with a whitespace symbol.
            String limpa = linha.strip();
            if (!limpa.isEmpty() && !limpa.startsWith(";")) uteis.add(limpa);
        }
        if (uteis.isEmpty()) throw new IOException(nome + ": arquivo vazio");

        // For example, "64 32" gives a width of 64 and a height of 32.
        String[] dimensoes = uteis.get(0).split("\\s+");
        if (dimensoes.length != 2) {
            throw new IOException(nome + ": cabecalho invalido, esperado '<largura> <altura>'");
        }
        int largura;
        int altura;
        try {
            largura = Integer.parseInt(dimensoes[0]);
            altura = Integer.parseInt(dimensoes[1]);
        } catch (NumberFormatException e) {
            throw new IOException(nome + ": dimensoes nao numericas", e);
        }
        if (largura < 2 || altura < 2) {
            throw new IOException(nome + ": dimensoes muito pequenas");
        }

        var legenda = new HashMap<Character, BlockData>();
        int i = 1;
        // Legend lines must follow the header directly; the first line without "=" starts the
        // grid, and any later "=" line counts as a grid row.
        while (i < uteis.size() && uteis.get(i).startsWith("=")) {
            lerLegenda(nome, uteis.get(i), legenda);
            i++;
        }
        if (legenda.isEmpty()) {
            throw new IOException(nome + ": nenhuma legenda '= <simbolo> <BLOCO>' encontrada");
        }

        var grade = uteis.subList(i, uteis.size());
        if (grade.size() != altura) {
            throw new IOException(nome + ": esperado " + altura + " linhas de grade, encontrado "
                    + grade.size());
        }

        // Row-major index: with width 4, cell x=1, y=2 is index 9.
        var celulas = new BlockData[largura * altura];
        for (int y = 0; y < altura; y++) {
            String linha = grade.get(y);
            if (linha.length() != largura) {
                throw new IOException(nome + ": linha " + y + " tem " + linha.length()
                        + " simbolos, esperado " + largura);
            }
            for (int x = 0; x < largura; x++) {
                char simbolo = linha.charAt(x);
                // An unknown symbol fails the whole load rather than leaving a gap.
                BlockData bloco = legenda.get(simbolo);
                if (bloco == null) {
                    throw new IOException(nome + ": simbolo '" + simbolo + "' na linha " + y
                            + " nao esta na legenda");
                }
                celulas[y * largura + x] = bloco;
            }
        }
        return new TexturaAscii(largura, altura, celulas, nome);
    }

    /**
     * Takes the text after "=", cuts any ";" comment, and requires exactly one single-character
     * symbol and one material name. A repeated symbol replaces the earlier entry.
     */
    private static void lerLegenda(String nome, String linha, Map<Character, BlockData> destino)
            throws IOException {
        // "= S GRASS_BLOCK ;" -> "S", "GRASS_BLOCK"
        String corpo = linha.substring(1);
        int comentario = corpo.indexOf(';');
        if (comentario >= 0) corpo = corpo.substring(0, comentario);
        String[] partes = corpo.strip().split("\\s+");
        if (partes.length != 2 || partes[0].length() != 1) {
            throw new IOException(nome + ": legenda invalida '" + linha
                    + "', esperado '= <simbolo> <BLOCO>'");
        }
        Material material = Material.matchMaterial(partes[1]);
        // Names that are not blocks, such as items, are rejected, so createBlockData below gets
        // only block materials.
        if (material == null || !material.isBlock()) {
            throw new IOException(nome + ": bloco desconhecido na legenda: " + partes[1]);
        }
        destino.put(partes[0].charAt(0), material.createBlockData());
    }

    @Override
    public BlockData amostrar(double latitude, double longitude) {
        // Longitude -180 maps to column 0 and +180 wraps back to 0. With a width of 8, longitude 0
        // gives column 4.
        int x = Math.floorMod((int) Math.floor((longitude + 180.0) / 360.0 * largura), largura);
        // Latitude +90 gives row 0; -90 gives the height itself, which the clamp moves to the last
        // row. With a height of 4, latitude 45 gives row 1.
        int y = (int) Math.floor((90.0 - latitude) / 180.0 * altura);
        y = Math.clamp(y, 0, altura - 1);
        return celulas[y * largura + x];
    }

    @Override
    public String origem() {
        // For example, "terra.txt (64x32)".
        return origem + " (" + largura + "x" + altura + ")";
    }
}
