// Stand-in for Paper's org.bukkit.Material: the blocks this project's resources, the stand-in
// terrain and TexturaImagem's palette name, and one item that is not a block.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE, GRASS_BLOCK,
    BLUE_CONCRETE, LIGHT_BLUE_CONCRETE, CYAN_CONCRETE, GREEN_CONCRETE, LIME_CONCRETE, MOSS_BLOCK,
    SAND, YELLOW_TERRACOTTA, BROWN_CONCRETE, GRAY_CONCRETE, WHITE_CONCRETE, SNOW_BLOCK,
    ORANGE_CONCRETE, RED_CONCRETE, BLACK_CONCRETE,
    DIAMOND(false);

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(this + " is not a block");
        return new BlockData(this);
    }

    /** By name, in any case, with or without the {@code minecraft:} prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.strip().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
