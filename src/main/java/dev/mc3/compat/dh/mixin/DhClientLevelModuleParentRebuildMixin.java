/*
 * At the head of OnDataSourceUpdated, forwards each written data source's position and emptiness
 * to the DhParentRebuilds queue attached to the current render state's quad tree.
 * DhLodQuadTreeParentRebuildMixin supplies that queue through DhParentRebuilds.Holder and drains
 * it when the tree reloads queued sections. Nothing is forwarded when the feature flag is off,
 * when the render state is null, when its quad tree does not implement Holder, or when the level
 * is not windowed.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhParentRebuilds;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every written data source to the quad tree's parent-rebuild queue while the
 * level is windowed, passing the source position and whether it is empty.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.level.ClientLevelModule")
public abstract class DhClientLevelModuleParentRebuildMixin {
    @Shadow @Final private IDhClientLevel clientLevel;
    @Shadow @Final public AtomicReference<ClientLevelModule.ClientRenderState> ClientRenderStateRef;

    @Inject(method = "OnDataSourceUpdated(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;)V", at = @At("HEAD"))
    private void mc3$handOverWrite(final FullDataSourceV2 source, final CallbackInfo ci) {
        if (!DhParentRebuilds.ENABLED) return;
        // The render state is read fresh on every update because the reference can hold null, and
        // the null case returns early below.
        final ClientLevelModule.ClientRenderState state = ClientRenderStateRef.get();
        // The level-windowed lookup comes last, so it runs only when a holder exists to receive
        // the write.
        if (state == null || !(state.quadtree instanceof DhParentRebuilds.Holder holder) || !mc3$parentWindowed()) return;
        holder.mc3$parentRebuilds().written(source.getPos(), source.isEmpty);
    }

    @Unique
    private boolean mc3$parentWindowed() {
        final IClientLevelWrapper w = clientLevel.getClientLevelWrapper();
        // Both a null wrapper and a wrapped object that is not a Level count as not windowed.
        return w != null && w.getWrappedMcObject() instanceof Level level && DistantHorizonsCompat.windowed(level);
    }
}
