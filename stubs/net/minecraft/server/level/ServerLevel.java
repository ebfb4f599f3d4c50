/*
 * Stand-in for Minecraft's server level (not the real game): its name, generator, players, seed,
 * section range and the server that loaded it; it has sky light and no structures.
 */
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level {
	private final ResourceKey dimension;
	private final ChunkSource chunkSource;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private final long seed = 0x6d63L;
	private final RegistryAccess registryAccess = new RegistryAccess();
	private final StructureManager structureManager = new StructureManager();
	private final DimensionType dimensionType = new DimensionType(true);
	private MinecraftServer server;
	private int minSectionY = -4;
	private int maxSectionY = 19;

	public ServerLevel(String name, ChunkGenerator generator) {
		dimension = new ResourceKey(name);
		chunkSource = new ChunkSource(generator, new RandomState(seed), new ChunkGeneratorStructureState());
	}

	public ResourceKey dimension() { return dimension; }

	public ChunkSource getChunkSource() { return chunkSource; }

	public List<ServerPlayer> players() { return players; }

	public long getSeed() { return seed; }

	public RegistryAccess registryAccess() { return registryAccess; }

	public StructureManager structureManager() { return structureManager; }

	public DimensionType dimensionType() { return dimensionType; }

	public long getGameTime() { return server == null ? 0 : server.getTickCount(); }

	public MinecraftServer getServer() { return server; }

	/** Host side: the server that loaded this level. */
	public void setServer(MinecraftServer server) { this.server = server; }

	public int getMinSectionY() { return minSectionY; }

	public int getMaxSectionY() { return maxSectionY; }

	/** Host side: the level's cube Y range, inclusive; a cubic level's is far taller than vanilla's. */
	public void setSectionRange(int minSectionY, int maxSectionY) {
		this.minSectionY = minSectionY;
		this.maxSectionY = maxSectionY;
	}

	public record ChunkSource(ChunkGenerator getGenerator, RandomState randomState, ChunkGeneratorStructureState getGeneratorState) {}
}
