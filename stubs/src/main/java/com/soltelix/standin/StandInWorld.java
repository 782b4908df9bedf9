// Stand-in for a Paper server's world: flat terrain (stone below y 64, grass block at 64, air
// above), height -64 to 320, keeping the blocks that were changed and saving them in its folder.
package com.soltelix.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInWorld implements World {

    public record Position(int x, int y, int z) { }

    private static final BlockData STONE = Material.STONE.createBlockData();
    private static final BlockData GRASS = Material.GRASS_BLOCK.createBlockData();
    private static final BlockData AIR = Material.AIR.createBlockData();

    private final String name;
    private final UUID uid;
    private final BukkitScheduler scheduler;
    private final Path file;
    /** Blocks that differ from the terrain; touched by the main thread alone. */
    private final Map<Position, BlockData> changed = new HashMap<>();

    StandInWorld(String name, BukkitScheduler scheduler, Path folder) throws IOException {
        this.name = name;
        // Made from the name, so it stays the same across restarts.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.scheduler = scheduler;
        this.file = folder.resolve("blocos.txt");
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file)) {
                String[] part = line.split(" ");
                changed.put(new Position(Integer.parseInt(part[0]), Integer.parseInt(part[1]),
                        Integer.parseInt(part[2])), Bukkit.createBlockData(part[3]));
            }
        }
    }

    private static BlockData terrain(int y) {
        return y < 64 ? STONE : y == 64 ? GRASS : AIR;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        // All three worlds span -64 to 320 here, while in vanilla the nether and the end span 0 to
        // 256.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        Position position = new Position(x, y, z);
        return new Block() {
            @Override
            public BlockData getBlockData() {
                return changed.getOrDefault(position, terrain(y));
            }

            @Override
            public void setBlockData(BlockData data, boolean applyPhysics) {
                if (data.equals(terrain(y))) {
                    changed.remove(position);
                } else {
                    changed.put(position, data);
                }
            }
        };
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // Ignores x, z and generate and completes with an empty chunk from an async task, while
        // Paper completes the future on the main thread.
        CompletableFuture<Chunk> chunk = new CompletableFuture<>();
        scheduler.async(() -> chunk.complete(new Chunk() { }));
        return chunk;
    }

    /** The blocks that differ from the terrain. */
    public Map<Position, BlockData> changedBlocks() {
        return Collections.unmodifiableMap(changed);
    }

    void save() {
        List<String> lines = new ArrayList<>();
        changed.forEach((p, data) -> lines.add(p.x() + " " + p.y() + " " + p.z() + " " + data.getAsString()));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
