// Stand-in for Paper's org.bukkit.World: only the members PlanetasPlugin calls.
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;

public interface World {

    String getName();

    UUID getUID();

    int getMinHeight();

    /** Exclusive: the highest block lies at one less. */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    /** Completes off the main thread once the chunk is loaded. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
}
