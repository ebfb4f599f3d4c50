/*
 * Replaces DH's column reduce with DhRenderReduce's while the thread builds render data for a
 * windowed level, so a reduced column never bridges an air gap.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.util.RenderDataPointReducingList;

import dev.mc3.compat.dh.DhRenderReduce;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(value = RenderDataPointReducingList.class, remap = false)
public abstract class DhRenderDataReduceMixin {
    @Inject(method = "removeLeastImportantSegments", at = @At("HEAD"), cancellable = true)
    private void mc3$reduceWithoutBridging(final int segmentCountMax, final CallbackInfoReturnable<Boolean> cir) {
        if (DhRenderReduce.windowed()) {
            cir.setReturnValue(DhRenderReduce.removeLeastImportantSegments((RenderDataPointReducingList) (Object) this, segmentCountMax));
        }
    }
}
