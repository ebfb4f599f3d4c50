/*
 * Gives each LodQuadTree its own DhParentRebuilds queue, exposed through the Holder interface,
 * which the client level module mixin fills with written data sources. At the head of
 * reloadQueuedSections, the queue is drained when the feature is on, something is waiting and the
 * level is windowed. The decider and sink used for draining are built once, on the first drain.
 * Both look up sections with tryGetValue and use only sections that carry DhParentRebuilds.Section
 * state.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhBuildGlue;
import dev.mc3.compat.dh.DhParentRebuilds;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree", remap = false)
public abstract class DhLodQuadTreeParentRebuildMixin implements DhParentRebuilds.Holder {
    @Shadow @Final private IDhClientLevel level;
    @Shadow @Final private ConcurrentLinkedQueue<Long> sectionsToReload;
    @Unique private final DhParentRebuilds mc3$parentRebuilds = new DhParentRebuilds();
    @Unique private DhParentRebuilds.Decider mc3$decider;
    @Unique private DhParentRebuilds.Sink mc3$sink;

    @Override
    public DhParentRebuilds mc3$parentRebuilds() {
        return mc3$parentRebuilds;
    }

    @Inject(method = "reloadQueuedSections", at = @At("HEAD"))
    private void mc3$drainParentRebuilds(final CallbackInfo ci) {
        // The waiting count is checked before the level lookup, so the lookup and the lazy setup
        // are skipped when nothing is queued.
        if (!DhParentRebuilds.ENABLED || mc3$parentRebuilds.waiting() == 0 || !mc3$windowed()) return;
        // The decider and sink are always assigned together, so checking the decider alone tells
        // whether both exist.
        if (mc3$decider == null) mc3$makeDrainParts();
        mc3$parentRebuilds.drain(mc3$decider, mc3$sink);
    }

    @Unique
    private void mc3$makeDrainParts() {
        final LodQuadTree tree = (LodQuadTree) (Object) this;
        // The glue lookup gives null for a missing section or one without mixin state, and the
        // sink feeds rebuilds into sectionsToReload.
        mc3$sink = DhBuildGlue.sink(pos -> {
            final LodRenderSection section = tree.tryGetValue(pos);
            if (section instanceof DhParentRebuilds.Section state)
                return state.mc3$glue();
            return null;
        }, sectionsToReload::add);
        mc3$decider = (pos, area) -> {
            final LodRenderSection section = tree.tryGetValue(pos);
            if (section instanceof DhParentRebuilds.Section state) {
                // An area of -1L has every bit set and counts as overlapping anything; otherwise
                // the area must share a bit with the hole cells, so holes 0b0100 overlap area
                // 0b0110 but not 0b0011.
                final boolean overlap = area == -1L || (state.mc3$holeCells() & area) != 0L;
                // The first argument is true because this branch only runs when the section
                // exists; all the section's build and upload state goes into decide.
                return DhParentRebuilds.decide(true, section.getRenderingEnabled(),
                    state.mc3$lastBuildEmpty(), state.mc3$lastBuildHoles(),
                    state.mc3$lastBuildBudgetStopped(), section.renderDataDirty,
                    section.gpuUploadInProgress(), section.gpuUploadComplete(), overlap,
                    state.mc3$glue().lastBuildFailed());
            }
            // A missing section, or one without mixin state, is always skipped.
            return DhParentRebuilds.Decision.SKIP;
        };
    }

    @Unique
    private boolean mc3$windowed() {
        final IClientLevelWrapper wrapper = level.getClientLevelWrapper();
        return wrapper != null && wrapper.getWrappedMcObject() instanceof Level world
            && DistantHorizonsCompat.windowed(world);
    }
}
