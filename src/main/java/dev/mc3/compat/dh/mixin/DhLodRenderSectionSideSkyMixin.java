/*
 * Brackets each section build on windowed levels with the side-sky tracker, keyed by the section
 * instance, so render sources read during the build can be captured against it, and optionally
 * times the build for slab statistics. The build wrapper opens and closes the tracker around the
 * whole call, the return hook on getRenderSourceForPos hands each read result to the tracker, and
 * the close hook releases the section's tracker state.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhRenderReduce;
import dev.mc3.compat.dh.DhSideSkySections;
import dev.mc3.compat.dh.DhSlabStats;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lower-column snapshots for DistantHorizons 3.x's LodRenderSection.
 *
 * <p>Scopes {@code getAndBuildRenderData} as a side-sky build on windowed levels,
 * captures every render source the section reads, and closes the section's
 * side-sky state when the section closes.
 */
@Pseudo
@Mixin(LodRenderSection.class)
public abstract class DhLodRenderSectionSideSkyMixin {
    @Shadow
    @Final
    public long pos;
    @Shadow
    @Final
    private IClientLevelWrapper clientLevelWrapper;

    @WrapMethod(method = "getAndBuildRenderData")
    private LodQuadBuilder mc3$buildWithLowerColumnSnapshots(Operation<LodQuadBuilder> original) {
        // The windowed check is made once and kept, so endBuild runs exactly when beginBuild ran,
        // even if the level's windowed state changes during the build.
        boolean windowed = this.clientLevelWrapper.getWrappedMcObject() instanceof Level level
                && DistantHorizonsCompat.windowed(level);
        // Zero when the start time is not needed; it is only passed on when stats are enabled on a
        // windowed level.
        long buildStartNanos = windowed && DhSlabStats.ENABLED ? System.nanoTime() : 0L;
        if (windowed) {
            DhSideSkySections.beginBuild(this, this.pos, this.clientLevelWrapper);
        }
        DhRenderReduce.setWindowed(windowed);
        try {
            // The finally block ends the build and records its time whether the original returns
            // or throws.
            return original.call();
        } finally {
            DhRenderReduce.setWindowed(false);
            if (windowed) {
                DhSideSkySections.endBuild(this);
                if (DhSlabStats.ENABLED) {
                    DhSlabStats.loaderBuilt(buildStartNanos);
                }
            }
        }
    }

    @Inject(method = "getRenderSourceForPos", at = @At("RETURN"))
    private void mc3$captureLowerColumn(long sourcePos, EDhDirection direction,
                                        CallbackInfoReturnable<ColumnRenderSource> cir) {
        // Runs on every level and for every return value, with no windowed check here; matching it
        // to an open build is left to DhSideSkySections.
        DhSideSkySections.captureRenderSource(cir.getReturnValue());
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void mc3$closeSideSkyWatch(CallbackInfo ci) {
        // At HEAD, so the side-sky state is closed before the section's own close runs.
        DhSideSkySections.closeSection(this);
    }
}
