/*
 * Both hooks resolve the provider's Minecraft level through DhFullDataSourceProviderAccessor and
 * leave non-Level or non-windowed levels on the original path. The method wrap decides whether
 * runParentUpdates runs at all. The operation wrap changes only how each single recipient is
 * updated from its input inside that method.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.mc3.compat.dh.DhBackgroundHandOver;
import dev.mc3.compat.dh.DhFullDataRelight;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Holds back parent updates in windowed levels while the background hand-over pauses them,
 * and runs each windowed parent update inside the windowed relight.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2")
public abstract class DhFullDataUpdatePropagatorMixin {

    @Shadow @Final private FullDataSourceProviderV2 provider;

    @WrapMethod(method = "runParentUpdates")
    private void mc3$batchParentUpdates(final PriorityTaskPicker.Executor executor, final DhBlockPos playerPos, final Operation<Void> original) {
        final ILevelWrapper wrapper = ((DhFullDataSourceProviderAccessor) provider).mc3$levelWrapper();
        // The original runs unless both conditions hold: a windowed level with updates paused
        // skips the call, while a non-windowed level runs even when paused. A skipped call records
        // nothing here to replay later.
        if (!(wrapper.getWrappedMcObject() instanceof Level level)
            || !(DistantHorizonsCompat.windowed(level) && DhBackgroundHandOver.parentUpdatesPaused())) {
            original.call(executor, playerPos);
        }
    }

    /**
     * The target is the lambda inside runParentUpdates, matched by its name and descriptor, so
     * only its updateFromDataSource call is wrapped.
     */
    @WrapOperation(
        method = "lambda$runParentUpdates$1(Ljava/lang/Long;Ljava/util/HashMap;)V",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;updateFromDataSource(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;)Z")
    )
    private boolean mc3$windowedParentUpdate(final FullDataSourceV2 recipient, final FullDataSourceV2 input, final Operation<Boolean> original) {
        final ILevelWrapper wrapper = ((DhFullDataSourceProviderAccessor) provider).mc3$levelWrapper();

        if (!(wrapper.getWrappedMcObject() instanceof Level level) || !DistantHorizonsCompat.windowed(level))
            return original.call(recipient, input);

        // The original's boolean result is passed back through runWindowed, so the caller still
        // sees whether the recipient changed.
        return DhFullDataRelight.runWindowed(() -> original.call(recipient, input));
    }

}
