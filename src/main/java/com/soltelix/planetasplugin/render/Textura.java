package com.soltelix.planetasplugin.render;

import org.bukkit.block.data.BlockData;

/**
 * De onde a textura de um planeta vem. O render so mapeia cada bloco pela
 * posicao dele na esfera, sem saber de onde o dado veio.
 */
public interface Textura {

    /**
     * Que bloco cobre este ponto, pela latitude e pela longitude.
     *
     * @param latitude  -90 no polo sul, +90 no norte.
     * @param longitude -180 a 180.
     */
    BlockData amostrar(double latitude, double longitude);

    /** Descricao da textura para mensagens. */
    String origem();
}
