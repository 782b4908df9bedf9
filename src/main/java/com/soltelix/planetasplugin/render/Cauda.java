package com.soltelix.planetasplugin.render;

import org.bukkit.block.data.BlockData;

/**
 * Cauda de um cometa.
 *
 * @param comprimento tamanho da cauda, em blocos
 * @param abertura quanto a cauda abre (acima de 0, até 2)
 * @param densidade densidade da cauda (acima de 0, até 1)
 * @param bloco material da cauda
 */
public record Cauda(int comprimento, double abertura, double densidade, BlockData bloco) {

    public Cauda {
        if (comprimento < 1) {
            throw new IllegalArgumentException("comprimento da cauda deve ser >= 1");
        }

        // Zero is excluded, so a tail cannot have no opening at all.
        if (abertura <= 0 || abertura > 2) {
            throw new IllegalArgumentException("abertura deve estar entre 0 e 2.0");
        }

        if (densidade <= 0 || densidade > 1) {
            throw new IllegalArgumentException("densidade deve estar entre 0 e 1.0");
        }
    }

    /** A mesma cauda, com o comprimento escalado (no mínimo 1 bloco). */
    public Cauda escalada(double fator) {
        // Rounding can reach 0, so it is raised to 1. For example, 3 * 0.1 rounds to 0 and becomes
        // 1.
        return new Cauda(Math.max(1, (int) Math.round(comprimento * fator)), abertura, densidade, bloco);
    }
}
