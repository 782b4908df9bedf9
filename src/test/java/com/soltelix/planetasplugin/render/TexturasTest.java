/*
 * Checks how block textures for planet surfaces are loaded. TexturaAscii reads a text grid plus a
 * legend that maps symbols to block states. TexturaImagem maps each pixel to the nearest palette
 * block. Texturas.carregar picks the file for a name in the plugin's texture folder. Each sampler
 * takes latitude and longitude in degrees and gives BlockData, and origem names the file with its
 * size. Files are written to a JUnit temporary folder.
 */
package com.soltelix.planetasplugin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltelix.planetasplugin.PlanetasPlugin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexturasTest {

    @TempDir
    Path pasta;

    private Path arquivo(String nome, String conteudo) throws IOException {
        return Files.writeString(pasta.resolve(nome), conteudo);
    }

    @Test
    void asciiRecusaArquivoMalFormado() throws IOException {
        // Each key is a file's content and each value is text its error must contain. The first
        // line gives width and height, legend lines are = followed by one symbol and a block, and
        // then come height grid lines of width symbols each.
        Map<String, String> casos = Map.of(
                "", "arquivo vazio",
                "2\n= a sand\naa\naa", "cabecalho invalido",
                "2 x\n= a sand\naa\naa", "dimensoes nao numericas",
                "1 2\n= a sand\na\na", "dimensoes muito pequenas",
                "2 2\naa\naa", "nenhuma legenda",
                "2 2\n= ab sand\naa\naa", "legenda invalida",
                "2 2\n= a diamond\naa\naa", "bloco desconhecido na legenda: diamond",
                "2 2\n= a sand\naa", "esperado 2 linhas de grade, encontrado 1",
                "2 2\n= a sand\naaa\naa", "linha 0 tem 3 simbolos, esperado 2",
                "2 2\n= a sand\naa\nab", "simbolo 'b' na linha 1 nao esta na legenda");
        for (var caso : casos.entrySet()) {
            IOException e = assertThrows(IOException.class,
                    () -> TexturaAscii.carregar(arquivo("t.txt", caso.getKey())), caso.getKey());
            // Each message is expected to begin with the file name and a colon, so the error
            // points at the file that failed.
            assertTrue(e.getMessage().startsWith("t.txt: ") && e.getMessage().contains(caso.getValue()),
                    e.getMessage());
        }
    }

    @Test
    void asciiMapeiaLatitudeELongitudeAteAsBordas() throws IOException {
        // Lines starting with ; and text after ; on a legend line are comments, and a blank line
        // may separate legend and grid.
        TexturaAscii t = TexturaAscii.carregar(arquivo("t.txt", """
                ; comentario
                2 2
                = o blue_concrete ; oceano
                = l lime_concrete
                = s sand
                = n snow_block

                ol
                sn
                """));
        assertEquals("t.txt (2x2)", t.origem());
        // Latitude 90 and longitude -180 pick the top-left cell. For 45, 0 the row is (90 - 45) /
        // 180 · 2 = 0.5, floored to 0, and the column is (0 + 180) / 360 · 2 = 1. Latitude -90
        // would give row 2 and is held at the last row.
        assertEquals("minecraft:blue_concrete", t.amostrar(90, -180).getAsString());
        assertEquals("minecraft:lime_concrete", t.amostrar(45, 0).getAsString());
        assertEquals("minecraft:sand", t.amostrar(-90, -180).getAsString());
        // Longitude 180 wraps to the first column; latitude 0 falls in the lower row.
        assertEquals("minecraft:sand", t.amostrar(0, 180).getAsString());
        // Row 1.5 and column 1.999 both floor to 1, the lower-right cell.
        assertEquals("minecraft:snow_block", t.amostrar(-45, 179.9).getAsString());
    }

    @Test
    void imagemUsaOBlocoMaisProximoDaPaleta() throws IOException {
        BufferedImage imagem = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        imagem.setRGB(0, 0, 0x00FFFFFF);
        imagem.setRGB(1, 0, 0xFF5AAA1E);
        ImageIO.write(imagem, "png", pasta.resolve("t.png").toFile());
        TexturaImagem t = TexturaImagem.carregar(pasta.resolve("t.png"));
        // A transparent white pixel still maps by its colour.
        assertEquals("minecraft:snow_block", t.amostrar(0, -90).getAsString());
        // Longitude -90 falls in column 0 and 90 in column 1 of the 2-pixel-wide image, and the
        // opaque second pixel is expected to match lime_concrete.
        assertEquals("minecraft:lime_concrete", t.amostrar(0, 90).getAsString());
        // A file ImageIO cannot read is expected to raise IOException rather than give a texture.
        assertThrows(IOException.class, () -> TexturaImagem.carregar(arquivo("x.png", "nao e imagem")));
    }

    @Test
    void pngVenceOTxtEAFaltaNomeiaOsDoisCaminhos() throws IOException {
        PlanetasPlugin plugin = new PlanetasPlugin();
        // The plugin gets only a data folder, with no server, logger or commands, and that is all
        // Texturas.pasta needs here.
        plugin.init(null, pasta.toFile(), null, Map.of());
        Path texturas = Files.createDirectories(Texturas.pasta(plugin));
        Files.writeString(texturas.resolve("x.txt"), "2 2\n= a sand\naa\naa\n");
        ImageIO.write(new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB), "png", texturas.resolve("x.png").toFile());
        // Both x.txt and x.png exist and the 3x1 image is chosen, even though it is all black.
        assertEquals("x.png (3x1)", Texturas.carregar(plugin, "x").origem());

        // With neither file present, the error names both paths that were tried.
        IOException e = assertThrows(IOException.class, () -> Texturas.carregar(plugin, "y"));
        assertTrue(e.getMessage().contains(texturas.resolve("y.png").toString())
                && e.getMessage().contains(texturas.resolve("y.txt").toString()), e.getMessage());
    }
}
