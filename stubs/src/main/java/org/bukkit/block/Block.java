// Stand-in for Paper's org.bukkit.block.Block: only the members PlanetasPlugin calls.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface Block {

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);
}
