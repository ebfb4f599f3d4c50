/* What the far-LOD column pipeline serves, for callers outside dev.mc3.server. */
package dev.mc3.server;

import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.Nullable;

public final class FarLodColumns {
	private FarLodColumns() {}

	/** The far pipeline serves per_cube generation from MC3's layered generator only. */
	public static boolean supported(String generationMode, @Nullable ChunkGenerator generator) {
		return "per_cube".equals(generationMode) && generator instanceof LayeredChunkGenerator;
	}
}
