/*
 * A level's cubes as the server side sees them: the near cubes loaded for players, and the level's
 * far-LOD generation, made on first use and closed with the repository. The near pipeline that
 * loads cubes is not part of this code base, so no cube is loaded here.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

final class LevelCubeRepository implements AutoCloseable {
	private static final Map<ServerLevel, LevelCubeRepository> BY_LEVEL = new WeakHashMap<>();

	private final ServerLevel level;
	private @Nullable FarLodGeneration farLodGeneration;
	private boolean farLodTried;

	private LevelCubeRepository(ServerLevel level) {
		this.level = level;
	}

	static synchronized LevelCubeRepository of(ServerLevel level) {
		return BY_LEVEL.computeIfAbsent(level, LevelCubeRepository::new);
	}

	/** Closes every level's repository, as the server stops. */
	static synchronized void closeAll() {
		BY_LEVEL.values().forEach(LevelCubeRepository::close);
		BY_LEVEL.clear();
	}

	/** The loaded near cube; none is, as no near pipeline loads cubes here. */
	Optional<LevelChunkSection> getIfLoaded(CubePos cube) {
		return Optional.empty();
	}

	/** The level's far-LOD generation; null where the level's generation mode or generator is not served. */
	synchronized @Nullable FarLodGeneration farLodGeneration() {
		if (!this.farLodTried) {
			this.farLodTried = true;
			this.farLodGeneration = FarLodGeneration.create(this.level).orElse(null);
		}
		return this.farLodGeneration;
	}

	@Override
	public synchronized void close() {
		if (this.farLodGeneration != null) {
			this.farLodGeneration.close();
		}
	}
}
