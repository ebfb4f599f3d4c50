/* Stand-in for Minecraft's server level (not the real game): its name, generator and players. */
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerLevel extends Level {
	private final ResourceKey dimension;
	private final ChunkSource chunkSource;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public ServerLevel(String name, ChunkGenerator generator) {
		dimension = new ResourceKey(name);
		chunkSource = new ChunkSource(generator);
	}

	public ResourceKey dimension() { return dimension; }

	public ChunkSource getChunkSource() { return chunkSource; }

	public List<ServerPlayer> players() { return players; }

	public record ChunkSource(ChunkGenerator getGenerator) {}
}
