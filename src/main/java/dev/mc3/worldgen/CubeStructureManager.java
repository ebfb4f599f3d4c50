/*
 * The structure view of one generation target over a cube Y range: the level, its options, the
 * vanilla manager it falls back on (or none) and the cubic structure starts.
 */
package dev.mc3.worldgen;

import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jetbrains.annotations.Nullable;

public final class CubeStructureManager {
	final ServerLevel level;
	final WorldOptions options;
	final @Nullable StructureManager fallback;
	final CubicStructureStartProvider starts;
	final ChunkAccess target;
	final int minCubeY;
	final int maxCubeY;

	public CubeStructureManager(ServerLevel level, WorldOptions options, @Nullable StructureManager fallback,
			CubicStructureStartProvider starts, ChunkAccess target, int minCubeY, int maxCubeY) {
		this.level = level;
		this.options = options;
		this.fallback = fallback;
		this.starts = starts;
		this.target = target;
		this.minCubeY = minCubeY;
		this.maxCubeY = maxCubeY;
	}
}
