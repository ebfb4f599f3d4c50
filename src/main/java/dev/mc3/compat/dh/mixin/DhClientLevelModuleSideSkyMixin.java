/*
 * Ties DhSideSkySections to the client level module's lifecycle, using the module instance as the
 * key for every call. When the renderer starts in a windowed level, it registers the module with
 * its wrapper, its full-data provider and a callback that reloads a position. Every updated data
 * source is then forwarded, with a per-detail-level count when slab stats are on, and the module
 * is unregistered on close.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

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

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.level.ClientLevelModule")
public abstract class DhClientLevelModuleSideSkyMixin {

    @Shadow @Final private IDhClientLevel clientLevel;
    @Shadow @Final public FullDataSourceProviderV2 fullDataSourceProvider;

    /**
     * Shadowed so that registration can pass this::reloadPos, letting DhSideSkySections ask this
     * module to reload a packed section position later.
     */
    @Shadow public abstract void reloadPos(final long pos);

    @Inject(method = "startRenderer", at = @At("HEAD"))
    private void mc3$startSideSkyModule(final CallbackInfo ci) {
        final IClientLevelWrapper wrapper = clientLevel.getClientLevelWrapper();
        // Only registration checks for a windowed level; onSourceUpdated and closeModule below
        // also run for modules that were never registered.
        if (wrapper != null && wrapper.getWrappedMcObject() instanceof Level level
            && DistantHorizonsCompat.windowed(level)) {
            DhSideSkySections.registerModule(this, wrapper, fullDataSourceProvider,
                this::reloadPos);
        }
    }

    @Inject(method = "OnDataSourceUpdated(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;)V", at = @At("HEAD"))
    private void mc3$reloadUpperColumns(final FullDataSourceV2 source, final CallbackInfo ci) {
        // The detail level is read out of the packed section position so the statistic is counted
        // per level.
        if (DhSlabStats.ENABLED)
            DhSlabStats.sourceUpdated(DhSectionPos.getDetailLevel(source.getPos()));
        DhSideSkySections.onSourceUpdated(this, source.getPos(), source);
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void mc3$closeSideSkyModule(final CallbackInfo ci) {
        DhSideSkySections.closeModule(this);
    }
}
