/* Stand-in for Minecraft's BuiltInRegistries (not the real game): the chunk generator codecs. */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class BuiltInRegistries {
	public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = new Registry<>();

	private BuiltInRegistries() {}
}
