/* What the far-LOD column pipeline serves, for callers outside dev.mc3.server. */
package dev.mc3.server;

import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.Nullable;

public final class FarLodColumns {
	private FarLodColumns() {}

	/** The far pipeline serves per_cube generation from MC3's layered generator only. */
	public static boolean supported(String generationMode, @Nullable ChunkGenerator generator) {
		return "per_cube".equals(generationMode) && generator instanceof LayeredChunkGenerator;
	}

	/**
	 * A chunk column's generated cubes that hold blocks, between two cube Ys, from the level's
	 * far-LOD generation; failed for a level it does not serve.
	 */
	public static CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> cubes(ServerLevel level, int chunkX,
			int chunkZ, int minCubeY, int maxCubeY, BooleanSupplier cancelled) {
		FarLodGeneration generation = LevelCubeRepository.of(level).farLodGeneration();
		return generation == null
				? CompletableFuture.failedFuture(new IllegalStateException("no far-LOD generation for " + level.dimension().identifier()))
				: generation.probeCubes(chunkX, chunkZ, minCubeY, maxCubeY, cancelled);
	}

	/** The level's content mask (FarLodPlanner.contentMask) as inclusive cube-Y pairs; null for a generator that is not layered. */
	public static int @Nullable [][] contentCubeRanges(ServerLevel level) {
		if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
			return null;
		}
		FarLodPlanner.CubeRange[] mask = FarLodPlanner.contentMask(
				layered.layers().stream().mapToInt(Layer::minY).toArray(),
				layered.layers().stream().mapToInt(Layer::maxY).toArray());
		return Arrays.stream(mask).map(range -> new int[] {range.minY(), range.maxY()}).toArray(int[][]::new);
	}
}
