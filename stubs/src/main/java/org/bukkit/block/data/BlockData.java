// Stand-in for Paper's org.bukkit.block.data.BlockData: a block with no properties.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public record BlockData(Material material) {

    /** {@code minecraft:<name>}, which Bukkit.createBlockData reads back. */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    public boolean matches(BlockData other) {
        return other != null && other.material == material;
    }
}
