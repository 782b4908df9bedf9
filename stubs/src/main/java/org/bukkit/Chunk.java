// Stand-in for Paper's org.bukkit.Chunk: PlanetasPlugin calls none of its members.
package org.bukkit;

public interface Chunk {
}
