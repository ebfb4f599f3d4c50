/*
 * Adds ancestor filling and per-build bookkeeping to a render section. Each build's own-cell read
 * calls the glue's begin to set up budgets and depth, may replace a missing or thin source,
 * measures what the builder receives, and closes with endOwn, plus finishBuild on windowed levels.
 * Each edge read then charges the edge budget that begin produced and closes with endEdge. A null
 * build result, an upload completion and a parked section being re-enabled are reported to the
 * same glue, with the section's position and the tree's rebuild glue when the tree has one. The
 * volatile fields carry the last build's results to readers on other threads through the Filled
 * and Section accessors.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhAncestorFill;
import dev.mc3.compat.dh.DhBuildGlue;
import dev.mc3.compat.dh.DhParentRebuilds;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ancestor fill for DH 3.x's LodRenderSection.
 *
 * <p>Wraps the provider reads in {@code getRenderSourceForPos}: the section's own
 * source and its edge-adjacent sources are filled from {@link DhAncestorFill} when
 * missing or thin, and each build's emptiness and hole measurements are recorded
 * for parent rebuilds. Only windowed levels are affected.
 */
@Pseudo
@Mixin(LodRenderSection.class)
public abstract class DhLodRenderSectionAncestorFillMixin implements DhAncestorFill.Filled, DhParentRebuilds.Section {
    /**
     * Its wrapped game object decides, through mc3$windowed, whether any of this mixin's work
     * applies.
     */
    @Shadow
    @Final
    private IClientLevelWrapper clientLevelWrapper;
    /**
     * Supplies the root detail level used as the parent detail by every fill and hole check, and
     * possibly the parent-rebuild glue.
     */
    @Shadow
    @Final
    private LodQuadTree quadTree;
    /**
     * Handed to the glue by the hooks that report on the section as a whole.
     */
    @Shadow
    @Final
    public long pos;
    /** The section's rendering flag. */
    @Shadow
    private boolean renderingEnabled;

    /** Whether a fill replaced this section's source in its last build. */
    @Unique
    private volatile boolean mc3$filled;
    /** Whether the last build's source was null or empty. */
    @Unique
    private volatile boolean mc3$lastEmpty;
    /** Whether the last build's source was drawn with holes. */
    @Unique
    private volatile boolean mc3$lastHoles;
    /** Hole cell count of the last build, -1 when its source was empty. */
    @Unique
    private volatile long mc3$holeCells = -1L;
    /** This section's build state (parked/shown/rebuild intent). */
    @Unique
    private final DhBuildGlue mc3$glue = new DhBuildGlue();

    @Override
    public boolean mc3$filled() {
        return mc3$filled;
    }

    @Override
    public boolean mc3$lastBuildEmpty() {
        return mc3$lastEmpty;
    }

    @Override
    public boolean mc3$lastBuildHoles() {
        return mc3$lastHoles;
    }

    /**
     * Unlike the other three flags, this one is kept by the glue rather than by a field here.
     */
    @Override
    public boolean mc3$lastBuildBudgetStopped() {
        return mc3$glue.budgetStopped();
    }

    @Override
    public long mc3$holeCells() {
        return mc3$holeCells;
    }

    @Override
    public DhBuildGlue mc3$glue() {
        return mc3$glue;
    }

    /** The quad tree's parent-rebuild glue, null when the tree does not hold one. */
    @Unique
    private @Nullable DhParentRebuilds mc3$rebuilds() {
        // The pattern match gives null for a tree that does not implement Holder, and that null is
        // passed straight on to the glue calls that take it.
        return quadTree instanceof DhParentRebuilds.Holder holder ? holder.mc3$parentRebuilds() : null;
    }

    /**
     * AT HEAD sees the flag's pre-call value: enabling a parked section that was
     * not rendering means it just came back into play.
     */
    @Inject(method = "setRenderingEnabled", at = @At("HEAD"))
    private void mc3$parkedSectionShown(boolean value, CallbackInfo ci) {
        // Example: setRenderingEnabled(true) on a parked, windowed section whose flag is still
        // false reports it shown; a second such call finds the flag already true and does nothing,
        // and a call with false is not reported.
        if (value && !renderingEnabled && mc3$glue.parked() && mc3$windowed()) {
            mc3$glue.shown(pos, mc3$rebuilds());
        }
    }

    /** A null return means no render data was built; windowed sections only. */
    @Inject(method = "getAndBuildRenderData", at = @At("RETURN"))
    private void mc3$renderDataBuilt(CallbackInfoReturnable<LodQuadBuilder> cir) {
        // A non-null builder, or any build on a level that is not windowed, is not reported.
        if (cir.getReturnValue() == null && mc3$windowed()) {
            mc3$glue.renderDataNotBuilt(pos, mc3$rebuilds());
        }
    }

    /**
     * Reports the upload's completion, with its error and whether the buffers were
     * uploaded, to this section's glue.
     */
    @Inject(method = "uploadToGpuAsync(Ljava/util/concurrent/CompletableFuture;Ljava/util/ArrayList;Ljava/util/ArrayList;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("RETURN"))
    private void mc3$uploadStarted(CompletableFuture<Void> combined, ArrayList<ByteBuffer> quads,
                                   ArrayList<ByteBuffer> skirts, CallbackInfoReturnable<CompletableFuture<LodBufferContainer>> cir) {
        CompletableFuture<LodBufferContainer> uploaded = cir.getReturnValue();
        // A null future leaves nothing to wait on, so no completion is reported.
        if (uploaded == null || !mc3$windowed()) {
            return;
        }
        var glue = mc3$glue;
        // The sequence, position and rebuild glue are read now, at upload start, so the
        // completion, which may run later on another thread, reports against this upload's build
        // rather than whatever the glue holds when the future completes.
        long seq = glue.buildSeq();
        long levelPos = pos;
        var rebuilds = mc3$rebuilds();
        // A failed future completes with a null container, which counts as not uploaded; otherwise
        // the container's own buffersUploaded flag is reported.
        uploaded.whenComplete((container, error) -> glue.uploadDone(seq,
                error, container != null && container.buffersUploaded, levelPos, rebuilds));
    }

    /**
     * Own-cell read: a missing or thin source is filled from its ancestors, and
     * the result is measured for emptiness and holes.
     */
    @WrapOperation(method = "getRenderSourceForPos",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/file/fullDatafile/V2/FullDataSourceProviderV2;get(J)Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;"))
    private FullDataSourceV2 mc3$fillOwn(FullDataSourceProviderV2 provider, long pos, Operation<FullDataSourceV2> original) {
        // Inside this wrapper pos is the read's position parameter, which shadows the section's
        // pos field, so begin, the fills and the hole checks all use the position being read.
        int parentDetail = quadTree.treeRootDetailLevel;
        // One budget computation per build, shared by the own and edge reads.
        var budgets = mc3$glue.begin(pos, parentDetail, DhAncestorFill.FINER_DEPTH, mc3$rebuilds());
        // Read from the glue after begin; the edge reads of the same build read the same depth.
        int depth = mc3$glue.depth();
        var ownBudget = budgets.own;
        // The provider is read before the windowed check, so other levels get exactly the original
        // source, though begin has still been called for them.
        FullDataSourceV2 source = original.call(provider, pos);
        FullDataSourceV2 result = source;
        boolean windowed = mc3$windowed();
        // A full fill is tried first; the thin check only runs when the source does not need a
        // full fill.
        if (windowed && DhAncestorFill.needsFill(source)) {
            DhAncestorFill.noteBuildThread();
            result = DhAncestorFill.fill(provider, pos, source, parentDetail, depth, ownBudget);
            // Identity comparison: the flag is set only when the fill hands back a different
            // object, so a fill returning the source unchanged leaves it false.
            mc3$filled = result != source;
        } else if (windowed && DhAncestorFill.needsPartial(source, pos, parentDetail)) {
            // The source is thin: stitch the parent levels in.
            DhAncestorFill.noteBuildThread();
            result = DhAncestorFill.fillPartial(provider, pos, source, parentDetail, depth, ownBudget);
            mc3$filled = result != source;
        } else if (mc3$filled) {
            // With neither fill path taken, a flag left from an earlier build is cleared so the
            // accessor describes this build.
            mc3$filled = false;
        }
        // Measure the result, which is what actually reaches the builder.
        mc3$lastEmpty = result == null || result.isEmpty;
        // Holes are measured only on windowed levels with partial fill enabled; otherwise the
        // build counts as hole-free.
        mc3$lastHoles = windowed && DhAncestorFill.PARTIAL_ENABLED
                && DhAncestorFill.holes(result, pos, parentDetail);
        // Example: a null or empty result stores -1, a non-empty result with holes stores its hole
        // cell count, and a non-empty result without holes stores 0.
        mc3$holeCells = mc3$lastEmpty ? -1L : mc3$lastHoles ? DhAncestorFill.holeCells(result) : 0L;
        if (windowed) {
            // endOwn runs in both branches, so begin is matched on every level; finishBuild, given
            // the hole count and whether the result is null, runs only on windowed levels.
            mc3$glue.endOwn(true, mc3$rebuilds());
            mc3$glue.finishBuild(mc3$holeCells, result == null);
        } else {
            mc3$glue.endOwn(false, null);
        }
        return result;
    }

    /**
     * Edge-adjacency read: a missing or thin neighboring source is filled from its
     * ancestors within the build's edge budget.
     */
    @WrapOperation(method = "getRenderSourceForPos",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/file/fullDatafile/V2/FullDataSourceProviderV2;getAdjForDirection(JLcom/seibel/distanthorizons/core/enums/EDhDirection;)Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;"))
    private FullDataSourceV2 mc3$fillAdjacent(FullDataSourceProviderV2 provider, long pos, EDhDirection direction,
                                              Operation<FullDataSourceV2> original) {
        // No begin call happens here; the depth and budgets come from the glue as the own read's
        // begin left them.
        FullDataSourceV2 source = original.call(provider, pos, direction);
        // Not windowed: the plain source, no fill and no budget charge.
        if (!mc3$windowed()) {
            return source;
        }
        FullDataSourceV2 result = source;
        int parentDetail = quadTree.treeRootDetailLevel;
        int depth = mc3$glue.depth();
        // Both fill paths below charge the edge budget of the build's shared budgets, not the own
        // budget.
        var charged = mc3$glue.budgets();
        if (DhAncestorFill.needsFill(source)) {
            DhAncestorFill.noteBuildThread();
            result = DhAncestorFill.fillEdge(provider, pos, source, parentDetail, direction, depth, charged.edge);
        } else if (DhAncestorFill.needsPartialEdge(source, pos, parentDetail, direction)) {
            DhAncestorFill.noteBuildThread();
            // The argument order differs from fillEdge: the source comes first and the provider
            // second.
            result = DhAncestorFill.fillPartialEdge(source, provider, pos, parentDetail, direction, depth, charged.edge);
        }
        // Reached on every windowed edge read, whether a fill ran or not, so each such read is
        // matched by one endEdge.
        mc3$glue.endEdge(mc3$rebuilds());
        return result;
    }

    /** Whether this section's level is a windowed level. */
    @Unique
    private boolean mc3$windowed() {
        // A wrapped object that is not a Level makes the section count as not windowed.
        return clientLevelWrapper.getWrappedMcObject() instanceof Level level
                && DistantHorizonsCompat.windowed(level);
    }
}
