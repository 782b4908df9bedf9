// Stand-in for Paper's org.bukkit.Bukkit: only the member PlanetasPlugin calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public final class Bukkit {

    private Bukkit() { }

    /** Parses a block state such as {@code minecraft:stone}; an unknown block is refused. */
    public static BlockData createBlockData(String data) {
        Material material = Material.matchMaterial(data);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Unknown block state: " + data);
        }
        return material.createBlockData();
    }
}
