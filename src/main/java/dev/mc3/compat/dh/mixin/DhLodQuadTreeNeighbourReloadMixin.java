/*
 * Takes over the quad tree's queuePosToReload using a route chosen by DhNeighbourReloads from the
 * own-only flags, the delay and a windowed check. OWN_ONLY queues just the section.
 * MERGE_NEIGHBOURS queues the section and hands each adjacent section either to the reload queue
 * at once or to a per-tree delay list. At the head of reloadQueuedSections, neighbours whose delay
 * has passed are moved into the queue, skipping sections whose GPU upload is still running.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhNeighbourReloads;
import dev.mc3.compat.dh.DhSlabStats;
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
public abstract class DhLodQuadTreeNeighbourReloadMixin {

    @Shadow @Final private IDhClientLevel level;
    @Shadow @Final private ConcurrentLinkedQueue<Long> sectionsToReload;

    /**
     * Delayed adjacent-section reloads, queued once due when the queued sections are reloaded.
     */
    @Unique private final DhNeighbourReloads mc3$neighbourReloads = new DhNeighbourReloads();

    @Inject(method = "queuePosToReload", at = @At("HEAD"), cancellable = true)
    private void mc3$mergeNeighbourReload(final long pos, final CallbackInfo ci) {
        // The windowed check is passed as a method reference, so route decides whether it needs to
        // be evaluated.
        final DhNeighbourReloads.Route route = DhNeighbourReloads.route(DhNeighbourReloads.SIDE_SKY_OWN_ONLY, DhNeighbourReloads.isOwnOnly(), DhNeighbourReloads.DELAY_NANOS, this::mc3$windowed);
        // There is no default branch: any other route leaves the callback uncancelled, so the
        // original queuePosToReload runs.
        switch (route) {
            case OWN_ONLY -> {
                sectionsToReload.add(pos);
                DhSlabStats.sideSkyOwnOnly();
                ci.cancel();
            }
            case MERGE_NEIGHBOURS -> {
                final LodQuadTree tree = (LodQuadTree) (Object) this;
                // Whether the section was filled is read through the tree's own lookup, and
                // reloadNeighbours uses it to choose how adjacent sections are handled.
                final boolean filled = DhNeighbourReloads.wasFilled(tree::tryGetValue, pos);
                sectionsToReload.add(pos);
                // One timestamp is taken per call, so every delayed neighbour of this section gets
                // the same base time.
                final long nowNanos = System.nanoTime();
                DhNeighbourReloads.reloadNeighbours(filled, pos,
                    adjacentPos -> {
                        sectionsToReload.add(adjacentPos);
                        DhSlabStats.neighbourReloadMerged();
                    },
                    adjacentPos -> {
                        mc3$neighbourReloads.neighbour(adjacentPos, nowNanos, DhNeighbourReloads.DELAY_NANOS);
                        DhSlabStats.neighbourReloadMerged();
                    });
                // Cancelling skips the original method, so the adds above are the only way this
                // position enters the queue.
                ci.cancel();
            }
        }
    }

    /**
     * Runs before the original body, so due neighbours are already in sectionsToReload when the
     * queue is processed.
     */
    @Inject(method = "reloadQueuedSections", at = @At("HEAD"))
    private void mc3$flushNeighbourReloads(final CallbackInfo ci) {
        final LodQuadTree tree = (LodQuadTree) (Object) this;
        mc3$neighbourReloads.drainDue(System.nanoTime(),
            // Skip all in-flight
            pos -> {
                final LodRenderSection section = tree.tryGetValue(pos);
                // A section missing from the tree is not skipped and gets queued; only an existing
                // section whose upload has started but not completed is held back.
                return section != null && !section.gpuUploadComplete() && section.gpuUploadInProgress();
            },
            pos -> {
                sectionsToReload.add(pos);
                DhSlabStats.neighbourReloadFlushed();
            });
    }

    @Unique
    private boolean mc3$windowed() {
        final IClientLevelWrapper wrapper = level.getClientLevelWrapper();
        return wrapper != null && wrapper.getWrappedMcObject() instanceof Level world && DistantHorizonsCompat.windowed(world);
    }
}
