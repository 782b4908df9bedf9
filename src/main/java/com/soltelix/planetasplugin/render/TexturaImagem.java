package com.soltelix.planetasplugin.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Textura de um .png da pasta {@code texturas/}.
 *
 * <p>Cada pixel vira o <b>bloco mais proximo</b> de uma paleta fixa de cores.
 *
 * <p>Imagem de qualquer tamanho cai em cima da mesma grade de latitude e
 * longitude, sem exigir redimensionar fora do plugin.
 */
public final class TexturaImagem implements Textura {

    /** Cor media aproximada de cada bloco. */
    private static final Map<Material, int[]> PALETA = new LinkedHashMap<>();

    static {
        PALETA.put(Material.BLUE_CONCRETE, new int[]{44, 46, 143});
        PALETA.put(Material.LIGHT_BLUE_CONCRETE, new int[]{36, 137, 199});
        PALETA.put(Material.CYAN_CONCRETE, new int[]{21, 119, 136});
        PALETA.put(Material.GREEN_CONCRETE, new int[]{73, 91, 36});
        PALETA.put(Material.LIME_CONCRETE, new int[]{94, 168, 24});
        PALETA.put(Material.MOSS_BLOCK, new int[]{89, 109, 45});
        PALETA.put(Material.SAND, new int[]{219, 207, 163});
        PALETA.put(Material.YELLOW_TERRACOTTA, new int[]{186, 133, 35});
        PALETA.put(Material.BROWN_CONCRETE, new int[]{96, 60, 32});
        PALETA.put(Material.GRAY_CONCRETE, new int[]{55, 58, 62});
        PALETA.put(Material.WHITE_CONCRETE, new int[]{207, 213, 214});
        PALETA.put(Material.SNOW_BLOCK, new int[]{249, 254, 254});
    }

    private final int largura;
    private final int altura;
    private final BlockData[] celulas;
    private final String origem;

    private TexturaImagem(int largura, int altura, BlockData[] celulas, String origem) {
        this.largura = largura;
        this.altura = altura;
        this.celulas = celulas;
        this.origem = origem;
    }

    public static TexturaImagem carregar(Path arquivo) throws IOException {
        BufferedImage imagem;
        try (InputStream entrada = Files.newInputStream(arquivo)) {
            imagem = ImageIO.read(entrada);
        }
        // ImageIO.read returns null when no reader accepts the format.
        if (imagem == null) throw new IOException("formato de imagem nao suportado: " + arquivo);

        int largura = imagem.getWidth();
        int altura = imagem.getHeight();
        var celulas = new BlockData[largura * altura];
        // A equirretangular repete muitas cores (oceano, ceu): cachear o mapeamento
        // por cor evita refazer a busca na paleta para cada pixel.
        var cache = new HashMap<Integer, BlockData>();

        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                // Alpha is dropped, so transparent pixels map by their RGB alone.
                int rgb = imagem.getRGB(x, y) & 0x00FFFFFF;
                // All pixels of one color share the same BlockData instance.
                celulas[y * largura + x] = cache.computeIfAbsent(rgb, TexturaImagem::maisProximo);
            }
        }
        return new TexturaImagem(largura, altura, celulas, arquivo.getFileName().toString());
    }

    /** Distancia ponderada por canal: olho nao enxerga cor em linha reta. */
    private static BlockData maisProximo(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Comparison is strict, so on a tie the earlier palette entry wins.
        Material melhor = Material.BLUE_CONCRETE;
        long menorDistancia = Long.MAX_VALUE;
        for (var entrada : PALETA.entrySet()) {
            int[] cor = entrada.getValue();
            long dr = r - cor[0];
            long dg = g - cor[1];
            long db = b - cor[2];
            // Green weighs most. Example: white (255,255,255) against SNOW_BLOCK gives 2*36 + 4*1
            // + 3*1 = 79.
            long distancia = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
            if (distancia < menorDistancia) {
                menorDistancia = distancia;
                melhor = entrada.getKey();
            }
        }
        return melhor.createBlockData();
    }

    @Override
    public BlockData amostrar(double latitude, double longitude) {
        int x = Math.floorMod((int) Math.floor((longitude + 180.0) / 360.0 * largura), largura);
        // Same mapping as TexturaAscii: row 0 is latitude +90 and the column wraps at longitude
        // 180.
        int y = (int) Math.floor((90.0 - latitude) / 180.0 * altura);
        y = Math.clamp(y, 0, altura - 1);
        return celulas[y * largura + x];
    }

    @Override
    public String origem() {
        return origem + " (" + largura + "x" + altura + ")";
    }
}
