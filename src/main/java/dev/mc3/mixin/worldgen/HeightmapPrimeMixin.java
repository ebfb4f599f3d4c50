/* Primes the heightmaps of chunks taller than 1024 blocks with SparseHeightmapPrimer, skipping empty sections. */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.SparseHeightmapPrimer;

import java.util.Set;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts static heightmap priming before vanilla's scan starts. Chunks accepted by
 * SparseHeightmapPrimer.shouldUse are primed for the requested types by SparseHeightmapPrimer.
 * Every other chunk falls through to vanilla's priming unchanged.
 */
@Mixin(Heightmap.class)
public abstract class HeightmapPrimeMixin {
	@Inject(method = "primeHeightmaps", at = @At("HEAD"), cancellable = true)
	private static void mc3$sparsePrime(ChunkAccess chunk, Set<Heightmap.Types> types, CallbackInfo ci) {
		if (SparseHeightmapPrimer.shouldUse(chunk)) {
			SparseHeightmapPrimer.prime(chunk, types);
			// Cancelling after prime stops vanilla from scanning the same chunk and types a second
			// time.
			ci.cancel();
		}
	}
}
