package com.soltelix.planetasplugin.render;

import org.bukkit.block.data.BlockData;

/**
 * Anel em volta do corpo, do raio {@code interno} ao {@code externo}, em raios do corpo.
 *
 * @param interno raio interno (face ao corpo), em raios do corpo
 * @param externo raio externo, em raios do corpo
 * @param bloco material do disco
 */
public record Anel(double interno, double externo, BlockData bloco) {

    /**
     * The ring must start at or outside the surface. For a body of radius 10, interno 1.5 and
     * externo 2.5 span 15 to 25 blocks.
     */
    public Anel {
        if (interno < 1.0) {
            // O anel é referente ao corpo, então comer a superfície não tem sentido nenhum.
            throw new IllegalArgumentException("raio interno do anel deve ser >= 1.0 (a superficie)");
        }

        // Equal radii would give a ring of zero width.
        if (externo <= interno) {
            throw new IllegalArgumentException("raio externo do anel deve ser maior que o interno");
        }
    }
}
