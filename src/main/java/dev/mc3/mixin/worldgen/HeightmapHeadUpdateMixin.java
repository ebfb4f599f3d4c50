/*
 * When the top block of a column in a chunk taller than 1024 blocks stops counting, finds the new
 * height with SparseHeightmapPrimer.heightBelow instead of reading every block below. Applies only
 * when WorldgenMixinSwitches turns it on.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.SparseHeightmapPrimer;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Heightmap.class)
public abstract class HeightmapHeadUpdateMixin {
	@Shadow @Final private ChunkAccess chunk;
	@Shadow @Final private Predicate<BlockState> isOpaque;

	@Shadow public abstract int getFirstAvailable(int x, int z);

	@Shadow private void setHeight(int x, int z, int height) {}

	@Inject(method = "update", at = @At("HEAD"), cancellable = true)
	private void mc3$sparseUpdate(int x, int y, int z, BlockState state, CallbackInfoReturnable<Boolean> cir) {
		if (SparseHeightmapPrimer.shouldUse(this.chunk) && !this.isOpaque.test(state)
				&& this.getFirstAvailable(x, z) - 1 == y) {
			this.setHeight(x, z, SparseHeightmapPrimer.heightBelow(this.chunk, this.isOpaque, x, y, z));
			cir.setReturnValue(true);
		}
	}
}
