/*
 * Keeps per-section state between rebuild requests and the background builds that act on them.
 * Ladder events routed through the sink accumulate a requested finer depth, parked depth/area
 * marks and an asked flag. begin takes all of these into a Snapshot held as the open build, resets
 * them and issues budgets. buildCompleted clears the open snapshot and the failure count. fail
 * puts the snapshot's marks back and asks the ladder to requeue until MAX_FAILURES failures pile
 * up without a completion. Build sequence numbers keep late callbacks of an older build away from
 * a newer one.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.pos.DhSectionPos;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Per-section bookkeeping for background render-data builds: requested depths, parked marks,
 * retries, budget stops and failures.
 */
public final class DhBuildGlue {

    /** Set by a retry decision; consumed by the next {@link #begin}. */
    private volatile boolean retryNext;
    /** Set when a retry build hit a budget stop; cleared by a new finer-depth request. */
    private volatile boolean retryGivenUp;
    /** The depth of the last begun build. */
    private volatile int lastDepth = 1;
    /** The position of the last begun build. */
    private volatile long ownPos;
    /** Whether the last begun build consumed the retry bit. */
    private volatile boolean retryBuild;
    /** Whether a budget stop of the current build was already handled. */
    private volatile boolean stopHandled;
    /** Whether the last close saw a budget stop. */
    private volatile boolean budgetStopped;
    /** The budgets issued for the last begun build. */
    private volatile DhAncestorFill.BuildBudgets budgets = new DhAncestorFill.BuildBudgets();

    /**
     * What one build took from the ledger at {@link #begin}; put back if that build fails or
     * is overlapped by the next one.
     */
    private record Snapshot(long seq,
                    int finer,
                    int parkedDepth,
                    long parkedArea,
                    boolean asked,
                    long epoch) {

        /**
         * A snapshot is empty when the finer depth is still at its reset value 1, no mark is
         * parked and no rebuild was asked. begin stores no open snapshot in that case, so such a
         * build is never put back, failed by detectNoSignal or reported by countBusyStuck.
         */
        boolean empty() {
            return finer <= 1 && parkedDepth == 0 && !asked;
        }
    }

    /**
     * Guards open, parkedArea, failures and failedSeq, and keeps parkedDepth consistent with
     * parkedArea.
     */
    private final Object markLock = new Object();
    /**
     * Reset to 1 by begin and raised with max, so concurrent requests keep the deepest one.
     */
    private final AtomicInteger finerDepth = new AtomicInteger(1);
    private volatile int parkedDepth;
    /**
     * Bitmask of parked areas, OR-merged so that areas from several parks combine; -1 sets every
     * bit.
     */
    private long parkedArea;
    private volatile long buildSeq;
    /**
     * Snapshot of the current build until it completes, fails or is overlapped by the next begin.
     * It is null when there is no build or the build took nothing.
     */
    private Snapshot open;
    private int failures;
    /**
     * Sequence of the build that already failed, so a second failure or a late completion of that
     * build is ignored. -1 matches no build, since sequences start at 1.
     */
    private long failedSeq = -1;
    /**
     * Set by finishBuild and cleared by begin. renderDataNotBuilt treats a build that drew nothing
     * as completed.
     */
    private volatile boolean drewNothing;
    /**
     * Set by a failure that had a snapshot and cleared by the next begin. While it is set, settle
     * keeps the marks.
     */
    private volatile boolean lastFailed;
    private volatile boolean asked;
    private volatile boolean askedBuild;
    /**
     * Hole count from the previous finishBuild. It stays -1 until the first call, which therefore
     * reports no waste.
     */
    private volatile int holeCount = -1;
    static final int MAX_FAILURES = 3;
    /**
     * The number of drain epochs an open build may age before detectNoSignal fails it or
     * countBusyStuck reports it.
     */
    static final int NO_SIGNAL_PASSES = 256;

    /** Whether the last build failed. */
    public boolean lastBuildFailed() {
        return lastFailed;
    }

    /** Raises the depth for the next build and clears a given-up retry. */
    public void requestFinerDepth(int depth) {
        // Takes the max rather than overwriting: a request for 2 after a request for 4 keeps 4.
        finerDepth.accumulateAndGet(depth, Math::max);
        retryGivenUp = false;
    }

    /**
     * Records one rebuild decision: raises the depth, sets the retry bit for retry decisions,
     * and marks the next build as asked.
     */
    public void rebuildAsked(int finerDepth,
                             DhParentRebuilds.Decision kind) {
        // A depth of 0 or less only records the ask and any retry bit.
        if (finerDepth > 0)
            requestFinerDepth(finerDepth);

        if (kind == DhParentRebuilds.Decision.REBUILD_RETRY)
            requestRetry();

        asked = true;
    }

    /**
     * A sink that routes ladder events to the glue of each position; rebuild requests also
     * call {@code reload} for the position.
     */
    public static DhParentRebuilds.Sink sink(LongFunction<DhBuildGlue> glueOf,
                                             LongConsumer reload) {
        // Each callback looks up the glue by position and does nothing when there is none; in that
        // case rebuild also skips the reload.
        return new DhParentRebuilds.Sink() {
            @Override
            public void rebuild(long pos,
                                int finerDepth,
                                DhParentRebuilds.Decision kind) {
                var glue = glueOf.apply(pos);
                if (glue == null)
                    return;

                glue.rebuildAsked(finerDepth, kind);
                reload.accept(pos);
            }

            @Override
            public void parked(long pos,
                               int finerDepth,
                               long area) {
                var glue = glueOf.apply(pos);
                if (glue != null)
                    glue.park(finerDepth, area);
            }

            @Override
            public void deciding(long pos,
                                 DhParentRebuilds ladder) {
                var glue = glueOf.apply(pos);
                if (glue != null)
                    glue.detectNoSignal(pos, ladder);
            }

            @Override
            public void busyGivenUp(long pos,
                                    DhParentRebuilds ladder) {
                var glue = glueOf.apply(pos);
                if (glue != null)
                    glue.countBusyStuck(ladder);
            }

            @Override
            public void settled(long pos,
                                long area) {
                var glue = glueOf.apply(pos);
                if (glue != null)
                    glue.settle(area);
            }

            @Override
            public void kept(long pos,
                             int finerDepth) {
                var glue = glueOf.apply(pos);
                // kept only raises the requested depth and ignores depths of 0 or less.
                if (glue != null && finerDepth > 0)
                    glue.requestFinerDepth(finerDepth);
            }
        };
    }

    /** Parks a depth and area mark for the next build. */
    public void park(int finerDepth,
                     long area) {
        synchronized (markLock) {
            mergeMark(finerDepth, area);
        }
    }

    /** Parks a depth mark covering the whole area. */
    public void park(int finerDepth) {
        park(finerDepth, -1L);
    }

    private void mergeMark(int finerDepth,
                           long area) {
        // The depth never drops below 1, so a park with finerDepth 0 still leaves a mark that
        // parked() reports.
        this.parkedDepth = Math.max(this.parkedDepth, Math.max(finerDepth, 1));
        this.parkedArea |= area;
    }

    /** Clears a settled area from the parked marks; the depth goes once no area is left. */
    void settle(long area) {
        synchronized (markLock) {
            // A failed build keeps its marks for the next attempt.
            if (lastFailed)
                return;

            // Example: with parked area 0b0110, settling 0b0010 leaves 0b0100 and keeps the depth,
            // and settling 0b0100 next clears the depth as well. A whole-area mark (-1) clears
            // only when every bit is settled.
            parkedArea &= ~area;
            if (parkedArea == 0)
                parkedDepth = 0;
        }
    }

    /** Whether a mark is parked; unsynchronized read. */
    public boolean parked() {
        // parkedDepth is volatile, so this read sees the latest write, but the mark can change
        // right after.
        return parkedDepth != 0;
    }

    /** Reports the parked marks to the ladder when the position is shown. */
    public void shown(long pos,
                      @Nullable DhParentRebuilds ladder) {
        int depth;
        long area;
        // Both fields are read under the lock, so the depth and the area belong to the same mark.
        synchronized (markLock) {
            depth = parkedDepth;
            area = parkedArea;
        }

        // The ladder hears only about a parked mark.
        if (depth != 0 && ladder != null)
            ladder.shown(pos, depth, area);
    }

    /** Marks the next build as a retry. */
    public void requestRetry() {
        this.retryNext = true;
    }

    /** {@link #begin(long, int, int, DhParentRebuilds)} without a ladder. */
    public DhAncestorFill.BuildBudgets begin(long pos,
                                             int topLevel,
                                             int property) {
        return begin(pos, topLevel, property, null);
    }

    /**
     * Starts one build: takes the requested and parked depths, consumes the retry bit, and
     * returns the budgets for it. A build still open from before is folded back into the
     * ledger first and reported as having no signal.
     */
    public DhAncestorFill.BuildBudgets begin(long pos,
                                             int topLevel,
                                             int property,
                                             @Nullable DhParentRebuilds shift) {
        boolean shutterStale = false;
        final int depth;
        int taken;
        synchronized (markLock) {
            var former = open;
            // The previous build never completed or failed. Its taken depth, marks and ask are
            // folded back in so this build covers them too, and the ladder is told of no signal
            // after the lock is released.
            if (former != null) {
                shutterStale = true;
                finerDepth.accumulateAndGet(former.finer, Math::max);
                if (former.parkedDepth != 0)
                    mergeMark(former.parkedDepth, former.parkedArea);

                asked |= former.asked;
                open = null;
            }

            // Consumes the requested depth and resets it to 1 for later requests.
            taken = finerDepth.getAndSet(1);
            final int ageTaken = this.parkedDepth;
            final long areaTaken = this.parkedArea;
            // The larger of the requested and parked depths, combined with the property by
            // DhAncestorFill.buildDepth, decides this build's depth.
            depth = DhAncestorFill.buildDepth(property, Math.max(taken, ageTaken));
            this.parkedDepth = 0;
            this.parkedArea = 0L;
            askedBuild = asked;
            asked = false;
            final var asking = shift;
            // Pre-increment, so the first build gets sequence 1.
            final long seq = ++buildSeq;
            // The ladder's drain epoch at begin, which detectNoSignal and countBusyStuck later
            // measure age against. It is 0 without a ladder.
            final var baseline = asking == null ? 0L : asking.drainEpoch();
            var payload = new Snapshot(seq, taken, ageTaken, areaTaken, askedBuild, baseline);
            open = payload.empty() ? null : payload;
        }

        if (shutterStale && shift != null)
            shift.noSignal();
        // Every begin consumes the retry bit, whether or not a ladder was given.
        final boolean retrying = retryNext;
        retryNext = false;

        // The budgets are sized from the retry bit, the depth and the distance between topLevel
        // and the detail level of the section at pos.
        var made = DhAncestorFill.BuildBudgets.forBuild(retrying, depth, topLevel - DhSectionPos.getDetailLevel(pos));
        lastDepth = depth;
        ownPos = pos;
        retryBuild = retrying;
        stopHandled = false;
        drewNothing = false;
        lastFailed = false;
        budgets = made;
        return made;
    }

    public long buildSeq() {
        return buildSeq;
    }

    /** The depth of the last begun build. */
    public int depth() {
        return lastDepth;
    }

    /** The budgets issued for the last begun build. */
    public DhAncestorFill.BuildBudgets budgets() {
        return budgets;
    }

    /**
     * Closes the own budget: a stop is noted, otherwise a windowed retry build is reported as
     * completed.
     */
    public void endOwn(boolean usedDueChild,
                       @Nullable DhParentRebuilds shift) {
        // Cleared on each own close; noteStop sets it again when a stop is noted.
        budgetStopped = false;
        // Only a close that used a due child counts. A stop goes to noteStop and ends the close;
        // otherwise a retry build reports completion.
        if (usedDueChild && budgets.own.stopped()) {
            noteStop(ownPos, shift);
            return;
        }

        if (usedDueChild && retryBuild) {
            DhParentRebuilds.retryCompleted();
        }
    }

    /** Closes the edge budget; a stop is noted. */
    public void endEdge(@Nullable DhParentRebuilds shift) {
        // Unlike endOwn, an edge stop is noted whether or not a due child was used, and
        // budgetStopped is not cleared first.
        if (budgets.edge.stopped()) {
            noteStop(ownPos, shift);
        }
    }

    /** Handles a budget stop once per build. */
    void noteStop(long pos,
                  @Nullable DhParentRebuilds shift) {
        budgetStopped = true;
        // begin resets stopHandled, so the own and edge stops of one build are handled at most
        // once between them.
        if (stopHandled)
            return;

        stopHandled = true;
        if (retryBuild) {
            // A stopped retry gives up instead of asking for another one.
            DhParentRebuilds.retryStopped();
            retryGivenUp = true;
        } else if (!retryGivenUp && shift != null) {
            // A stop outside a retry asks the ladder to follow up only while no retry of this
            // position has given up; requestFinerDepth clears that state.
            shift.budgetStopped(pos, lastDepth);
        }
    }

    /**
     * Records whether the build drew nothing and its hole count. Returns whether an asked
     * rebuild was wasted compared with the previous count.
     */
    public boolean finishBuild(long holes,
                               boolean ownEmpty) {
        drewNothing = ownEmpty;
        final int before = holeCount;
        // Holes arrive as a bitmask and the count is its set bits, so 0b1011 gives 3.
        final int now = Long.bitCount(holes);
        holeCount = now;
        // Only an asked build that has a previous count can be wasted; DhParentRebuilds.wasted
        // compares the two counts.
        return askedBuild && before >= 0 && DhParentRebuilds.wasted(before, now);
    }

    /** No render data was built: a build that drew nothing completes, any other fails. */
    public void renderDataNotBuilt(long pos,
                                   @Nullable DhParentRebuilds shift) {
        // Uses the current sequence, so the outcome applies to the latest begun build.
        long seq = buildSeq;
        if (drewNothing) {
            buildCompleted(seq);
        } else {
            buildFailed(seq, pos, shift);
        }
    }

    /** Completes the build if its buffers were uploaded without error, otherwise fails it. */
    public void uploadDone(long seq,
                           @Nullable Throwable sub,
                           boolean uploaded,
                           long pos,
                           @Nullable DhParentRebuilds shift) {
        if (sub == null && uploaded) {
            buildCompleted(seq);
        } else {
            buildFailed(seq, pos, shift);
        }
    }

    /** Closes the given build if it is still the current one and has not failed. */
    public void buildCompleted(long seq) {
        synchronized (markLock) {
            // A late callback for an older build, or for one already failed, leaves the state
            // alone.
            if (seq != buildSeq || seq == failedSeq)
                return;

            open = null;
            failures = 0;
        }
    }

    /** Fails the given build. */
    public void buildFailed(long seq,
                            long pos,
                            @Nullable DhParentRebuilds shift) {
        fail(seq, pos, shift, false);
    }

    /** Fails the open build once the ladder has drained {@link #NO_SIGNAL_PASSES} times since it began. */
    void detectNoSignal(long pos,
                        @Nullable DhParentRebuilds shift) {
        final long seq;
        synchronized (markLock) {
            var snapshot = open;
            // Example: with a snapshot epoch of 10, a ladder epoch of 265 gives 255, still under
            // 256; at 266 the build fails as having no signal.
            if (snapshot == null || shift == null || shift.drainEpoch() - snapshot.epoch < NO_SIGNAL_PASSES)
                return;

            seq = snapshot.seq;
        }

        // fail checks the sequence and the open snapshot again under the lock, since the build may
        // complete after the lock is released here.
        fail(seq, pos, shift, true);
    }

    /** Reports a stuck busy position if the open build is {@link #NO_SIGNAL_PASSES} drains old. */
    void countBusyStuck(DhParentRebuilds shift) {
        synchronized (markLock) {
            var snapshot = open;
            if (snapshot == null || shift.drainEpoch() - snapshot.epoch < NO_SIGNAL_PASSES)
                return;
        }

        // Only reports the stuck position; the build stays open.
        shift.busyStuck();
    }

    /**
     * Fails the current build: puts back the marks it had taken and requeues it, unless
     * failures reached {@link #MAX_FAILURES}.
     */
    private void fail(long seq,
                      long pos,
                      @Nullable DhParentRebuilds shift,
                      boolean detected) {
        boolean rebuild = false;
        boolean give = false;
        int mark = 0;
        long area = 0L;
        synchronized (markLock) {
            if (seq != buildSeq || seq == failedSeq)
                return;

            var snapshot = open;
            // A detected failure needs an open snapshot. A direct failure with none still tells
            // the ladder below, but it neither counts nor requeues.
            if (detected && snapshot == null)
                return;

            open = null;
            if (snapshot != null) {
                failures++;
                failedSeq = seq;
                // Put back the requested depth, or at least a mark for an asked build.
                if (snapshot.finer > 1 || snapshot.asked)
                    mergeMark(Math.max(snapshot.finer, 1), -1L);

                // Put back the parked marks the build had taken.
                if (snapshot.parkedDepth != 0)
                    mergeMark(snapshot.parkedDepth, snapshot.parkedArea);

                rebuild = true;
                lastFailed = true;
                // The requeue carries the merged marks, which include the marks put back and any
                // parked since begin.
                mark = parkedDepth;
                area = parkedArea;
            }

            // Example: with MAX_FAILURES at 3, the third failure without a completion gives up and
            // no requeue follows. failures is not reset here, so later failures keep giving up
            // until a build completes.
            give = rebuild && failures >= MAX_FAILURES;
        }

        // The ladder is notified only after the lock is released.
        if (detected && shift != null)
            shift.noSignal();
        if (shift != null)
            shift.buildFailed(give);
        if (rebuild && !give && shift != null)
            shift.requeueFailed(pos, mark, area);
    }

    /** Whether the last close saw a budget stop. */
    public boolean budgetStopped() {
        return budgetStopped;
    }

    /** Whether a retry of this position gave up on a budget stop. */
    public boolean retryGivenUp() {
        return retryGivenUp;
    }

    /** Whether the last begun build is a retry. */
    public boolean retryBuild() {
        return retryBuild;
    }
}
