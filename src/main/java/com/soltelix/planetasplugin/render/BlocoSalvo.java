package com.soltelix.planetasplugin.render;

import org.bukkit.block.data.BlockData;

/** Um bloco numa posicao do mundo: o que escrever, ou o que estava ali antes. */
public record BlocoSalvo(int x, int y, int z, BlockData dado) {

    /** Chave do chunk deste bloco: o X do chunk nos 32 bits altos, o Z nos baixos. */
    public long chunk() {
        // >> 4 floors, so x -1 falls in chunk -1, not 0.
        return ((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL);
    }

    public static int chunkX(long chave) {
        return (int) (chave >> 32);
    }

    public static int chunkZ(long chave) {
        return (int) chave;
    }
}
