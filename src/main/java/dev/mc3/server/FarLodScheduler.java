/*
 * Plans and hands out Far LOD column work for one player and tracks what has already been produced
 * or delivered. A caller steers it with retarget, builds a plan off to the side when REPLAN or
 * TELEPORT comes back, and returns it through installPlan or planBuildFailed with the epoch it was
 * stamped with. It then pulls batches with takeWork and reports each outcome through complete. The
 * done set, the bounded sent history, the in-flight set and the retry queue together decide
 * whether a column is offered again. Bumping the epoch on a teleport or reset makes any earlier
 * plan or result count as stale.
 */
package dev.mc3.server;

import dev.mc3.Mc3;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player Far LOD state: the column plan and scheduler. It decides which
 * columns to offer, skips columns already done or confirmed as sent, and
 * re-plans as the player moves or turns.
 *
 * <h2>Epochs</h2>
 * A teleport or reset begins a fresh epoch; results and plans stamped with
 * another epoch are dropped.
 */
final class FarLodScheduler {
    /** Minimum travel, in columns since the last plan, that triggers a re-plan. */
    static final int REPLAN_MOVE_CHUNKS = 4;
    /** Base ticks between direction-only re-plans. */
    static final long REPLAN_DIRECTION_COOLDOWN_TICKS = 60L;
    /** Upper bound on plan entries scanned by one {@link #takeWork} call. */
    static final int MAX_PLAN_SCAN_PER_TAKE = 262_144;
    /** Heading dot product below which a turn counts as a direction change. */
    static final double REPLAN_DIRECTION_DOT = 0.5;
    /** Attempts per column before a failing column is counted as done. */
    static final int MAX_ATTEMPTS = 3;
    /**
     * Plans that yielded nothing ({@link FarLodPlan#failed()}) back off instead
     * of re-planning every call: the delay starts at
     * {@link #FAILED_REPLAN_BACKOFF_TICKS} and doubles per consecutive failure,
     * up to {@link #FAILED_REPLAN_BACKOFF_MAX_TICKS} once
     * {@link #MAX_FAILED_PLANS} failures are reached, when one warning is
     * logged. Travel, a turn or a teleport clears the backoff.
     */
    static final long FAILED_REPLAN_BACKOFF_TICKS = 20L;
    /**
     * Example with backoff counts 1 to 5: the next attempt comes after 0, 20, 40, 80 and then 640
     * ticks.
     */
    static final long FAILED_REPLAN_BACKOFF_MAX_TICKS = 640L;
    /** Logged once after this many consecutive failed plans (see above). */
    static final int MAX_FAILED_PLANS = 5;
    /** Default capacity of the sent history. */
    static final int MAX_SENT_COLUMNS = 262_144;

    /** Sent history is kept unless {@code -Dmc3.farLodSentHistory=off}. */
    private static final boolean SENT_HISTORY_ENABLED = !"off".equalsIgnoreCase(
            System.getProperty("mc3.farLodSentHistory"));
    /**
     * Debug only ({@code -Dmc3.farLodHistoryDebug}): classifies why columns
     * were offered. It keeps every distinct offered key.
     */
    private static final boolean HISTORY_DEBUG = Boolean.getBoolean("mc3.farLodHistoryDebug");
    /**
     * Debug drop classes stored in dropped. noteOffered turns each one into an offered counter,
     * and DROP_UNSENT or any unlisted value lands in the pruned bucket.
     */
    private static final int DROP_UNSENT = 1;
    private static final int DROP_INVALIDATED = 2;
    private static final int DROP_RESET = 3;
    private static final int DROP_FAILED = 4;
    private static final int DROP_CANCELLED = 5;
    private static final int DROP_EVICTED = 6;
    private static final int DROP_RESIDENT = 7;

    /**
     * Fixed at construction. The two re-plan thresholds are derived from the radius.
     */
    private final int radius;
    private final int teleportThreshold;
    private final int replanMoveChunks;
    private final long replanDirectionCooldownTicks;
    private final int sentCapacity;

    /** What a {@link #retarget} call started. */
    enum Retarget {
        NONE,
        REPLAN,
        TELEPORT
    }

    /** Columns already emitted this epoch; pruned outside the ring on each plan. */
    private final FarLodColumnSet done = new FarLodColumnSet();
    /**
     * Bounded history of confirmed sends; the oldest entries are evicted first.
     * Overflow just means a column may have to be generated again.
     */
    private final LongLinkedOpenHashSet sent = new LongLinkedOpenHashSet();
    /**
     * Columns handed out by takeWork and not yet reported to complete. Membership here keeps a
     * column from being offered twice at once, and only a teleport or reset empties it wholesale.
     */
    private final LongOpenHashSet inFlight = new LongOpenHashSet();
    /** Columns re-offered after a failure; drained ahead of the plan's cursor. */
    private final ArrayDeque<Long> retry = new ArrayDeque<>();
    /**
     * Failures so far per column. The entry is removed on success or on the final failure, so the
     * map holds only columns still being retried.
     */
    private final Long2IntOpenHashMap attempts = new Long2IntOpenHashMap();
    /** Debug-only set of every column ever offered (see {@link #HISTORY_DEBUG}). */
    @Nullable private final LongOpenHashSet everStarted;
    /** Debug-only drop classes per column. */
    @Nullable private final Long2IntOpenHashMap dropped;
    /** The working plan; consumed by {@link #takeWork}. */
    private FarLodPlan plan = FarLodPlan.of(new long[0]);
    /**
     * False until installPlan or planBuildFailed adopts a plan at the current epoch. Until then
     * takeWork returns nothing.
     */
    private boolean planReady;
    /** Consecutive {@link FarLodPlan#failed()} plans; triggers the backoff above. */
    private int failedPlans;
    /** The failed plan already counted, so each plan is counted only once. */
    @Nullable private FarLodPlan countedFailedPlan;
    /** First-warning latch; resets with {@link #failedPlans}. */
    private boolean failedPlanWarned;
    /** {@link #completedColumns} when {@link #failedPlans} was last bumped. */
    private long completedAtLastFailure = -1;
    /** Lifetime warning count, diagnostics/tests only; resets leave it intact. */
    private int failedPlanWarnings;
    /** Earliest tick another plan may be attempted after consecutive failures. */
    private long failedReplanTick = Long.MIN_VALUE;
    /**
     * Set by beginPlan and cleared by installPlan, planBuildFailed or reset. While it is set,
     * retarget starts nothing short of a teleport.
     */
    private boolean planRequested;
    /** Bumped on every teleport and reset; results stamped with another epoch are dropped. */
    private int epoch;
    /** Tick of the last teleport; starts the near hold-off window. */
    private long teleportTick = Long.MIN_VALUE;

    /**
     * False before the first retarget and again after reset, so the next retarget anchors a plan
     * without measuring distance.
     */
    private boolean hasCentre;
    /** Centre the plan was built at; {@link #installPlan} prunes {@code done} around it. */
    private int planCentreX;
    private int planCentreZ;
    /**
     * Unit heading at the last plan, or zero when the given direction was negligible. A zero
     * heading gives a dot product of 0, so any non-zero turn re-plans once the cooldown passes.
     */
    private double planDirX;
    private double planDirZ;
    /** Tick of the last plan; rate-limits direction-only re-plans. */
    private long planTick = Long.MIN_VALUE;
    /** Centre the current work was last steered for (re-plan decisions only). */
    private int centreX;
    private int centreZ;

    /**
     * Counts both successes and final failures. failedPlanMayReplan compares it across failures to
     * detect progress.
     */
    private long completedColumns;
    private long discardedResults;
    // Debug-only counters of what each offered column had been before it was
    // (re-)offered. The buckets are disjoint.
    private long offeredNew;
    /**
     * Counted only in noteOffered, so they stay zero unless history debugging is on.
     */
    private long offeredPruned;
    private long offeredInvalidated;
    private long offeredReset;
    private long offeredFailed;
    private long offeredCancelled;
    private long offeredEvicted;
    private long offeredResident;
    private long offeredHistory;


    /**
     * Starts at epoch 0 with the default sent-history capacity.
     */
    FarLodScheduler(int radius) {
        this(radius, 0);
    }

    FarLodScheduler(int radius, int initialEpoch) {
        // A capacity of 0, used when the history is switched off, makes rememberSent a no-op.
        this(radius, initialEpoch, SENT_HISTORY_ENABLED ? MAX_SENT_COLUMNS : 0);
    }

    /**
     * Example: radius 1024 gives a teleport threshold of 512, a move trigger of 16 and a cooldown
     * of 240 ticks. Radius 20 gives 16, 4 and 60. Negative capacities become 0.
     */
    FarLodScheduler(int radius, int initialEpoch, int sentCapacity) {
        this.radius = radius;
        epoch = initialEpoch;
        // Half the ring, at least 16 columns.
        teleportThreshold = Math.max(16, radius / 2);
        replanMoveChunks = replanMoveChunks(radius);
        replanDirectionCooldownTicks = replanDirectionCooldownTicks(radius);
        this.sentCapacity = Math.max(0, sentCapacity);
        everStarted = HISTORY_DEBUG ? new LongOpenHashSet() : null;
        dropped = HISTORY_DEBUG ? new Long2IntOpenHashMap() : null;
    }

    int radius() {
        return radius;
    }

    /** Re-plan trigger in columns: a 64th of the radius, at least {@link #REPLAN_MOVE_CHUNKS}. */
    static int replanMoveChunks(int radius) {
        return Math.max(REPLAN_MOVE_CHUNKS, radius / 64);
    }

    /** Direction re-plan cooldown: the base cooldown per 256 columns of radius, at least once. */
    static long replanDirectionCooldownTicks(int radius) {
        return REPLAN_DIRECTION_COOLDOWN_TICKS * Math.max(1, radius / 256);
    }

    int epoch() {
        return epoch;
    }

    /** The default hold-off after a teleport, {@code -Dmc3.farHoldoffTicks} (default 0). */
    static final long DEFAULT_HOLDOFF_TICKS = Long.getLong("mc3.farHoldoffTicks", 0);

    /**
     * Whether Far LOD work waits for near terrain: only while near is busy and
     * less than {@code holdoffTicks} have passed since the last teleport.
     */
    boolean holdsOffForNear(long tick, boolean nearBusy, long holdoffTicks) {
        return nearBusy
                && teleportTick != Long.MIN_VALUE && tick - teleportTick < holdoffTicks;
    }

    /**
     * Steers a new centre. The first call anchors the plan. A jump beyond the
     * teleport threshold starts a new epoch and drops everything in flight
     * ({@link Retarget#TELEPORT}); travel of {@link #replanMoveChunks}, a turn
     * after the cooldown, or a failed plan once its backoff lapses re-plans
     * ({@link Retarget#REPLAN}).
     */
    Retarget retarget(int cx, int cz, double dirX, double dirZ, long tick) {
        // Recorded before any early return, so centreX() and centreZ() report the latest steer
        // even when nothing is re-planned.
        centreX = cx;
        centreZ = cz;
        if (!hasCentre) {
            return beginPlan(cx, cz, dirX, dirZ, tick, Retarget.REPLAN);
        }
        // Chebyshev distance from the centre of the last plan, not from the last steer. Example: a
        // plan at (0,0) steered to (10,-20) gives 20.
        int moved = Math.max(Math.abs(cx - planCentreX), Math.abs(cz - planCentreZ));
        // The sent history, in-flight work, retries and attempts are dropped, but done is kept and
        // is only pruned around the new centre by the next installPlan.
        if (moved > teleportThreshold) {
            epoch++;
            teleportTick = tick;
            sent.clear();
            inFlight.clear();
            retry.clear();
            attempts.clear();
            planReady = false;
            plan = FarLodPlan.of(new long[0]);
            clearFailedPlans();
            return beginPlan(cx, cz, dirX, dirZ, tick, Retarget.TELEPORT);
        }
        // A plan is already being built: never request a second one.
        if (planRequested) {
            return Retarget.NONE;
        }
        // Progress resets the backoff: once the plan has run out, later failures start again from
        // zero.
        if (failedPlans != 0 && planReady && plan.finished()) {
            // The current plan finished: earlier failures no longer count.
            clearFailedPlans();
        }
        if (moved >= replanMoveChunks) {
            // A fresh centre is a fresh plan: failures at the old centre say
            // nothing about it.
            clearFailedPlans();
            return beginPlan(cx, cz, dirX, dirZ, tick, Retarget.REPLAN);
        }
        // Example: a plan heading of (1,0) and a new heading of (0,1) give a dot of 0, below 0.5,
        // so it re-plans if planTick is at least the cooldown old.
        double dot = planDirX * dirX + planDirZ * dirZ;
        boolean directionChanged = (dirX != 0.0 || dirZ != 0.0)
                && dot < REPLAN_DIRECTION_DOT
                && tick - planTick >= replanDirectionCooldownTicks;
        if (directionChanged) {
            clearFailedPlans();
            return beginPlan(cx, cz, dirX, dirZ, tick, Retarget.REPLAN);
        }
        // A plan that yielded nothing is retried at the same centre once its
        // backoff lapses.
        if (planReady && plan.failed() && failedPlanMayReplan(tick)) {
            return beginPlan(cx, cz, dirX, dirZ, tick, Retarget.REPLAN);
        }
        return Retarget.NONE;
    }

    /**
     * Counts the current failed plan once and decides whether its backoff has
     * lapsed.
     */
    private boolean failedPlanMayReplan(long tick) {
        // Identity comparison, so repeated retarget calls on the same failed plan object count it
        // once and only re-check the tick.
        if (countedFailedPlan != plan) {
            countedFailedPlan = plan;
            long blocks = plan.blockCount();
            // A multi-block plan that made progress since the last failure
            // starts the count afresh.
            if (blocks > 1 && completedColumns != completedAtLastFailure) {
                failedPlans = 0;
                failedPlanWarned = false;
            }
            completedAtLastFailure = completedColumns;
            // The count saturates at MAX_FAILED_PLANS, so the warning below fires once per run of
            // failures.
            if (failedPlans < MAX_FAILED_PLANS) {
                failedPlans++;
            }
            if (failedPlans == MAX_FAILED_PLANS && !failedPlanWarned) {
                failedPlanWarned = true;
                failedPlanWarnings++;
                Mc3.LOGGER.warn("Far LOD plan failed {} times in a row; a new plan is tried "
                        + "every {} ticks until a block builds", failedPlans, FAILED_REPLAN_BACKOFF_MAX_TICKS);
            }
            // Example: counts 1, 2, 3, 4 and 5 schedule tick+0, tick+20, tick+40, tick+80 and
            // tick+640, so the first failure may re-plan at once.
            if (failedPlans >= MAX_FAILED_PLANS) {
                failedReplanTick = tick + FAILED_REPLAN_BACKOFF_MAX_TICKS;
            } else if (failedPlans > 1) {
                failedReplanTick = tick + (FAILED_REPLAN_BACKOFF_TICKS << (failedPlans - 2));
            } else {
                failedReplanTick = tick;
            }
        }
        return tick >= failedReplanTick;
    }

    /** Consecutive failed plans since the last re-target or re-centre. */
    int failedPlans() {
        return failedPlans;
    }

    /** Lifetime count of failed-plan warnings, for diagnostics/tests. */
    int failedPlanWarnings() {
        return failedPlanWarnings;
    }

    /**
     * Returns every backoff field to its initial state, including the identity latch, so the next
     * failed plan is counted as new.
     */
    private void clearFailedPlans() {
        failedPlans = 0;
        failedPlanWarned = false;
        completedAtLastFailure = -1;
        countedFailedPlan = null;
        failedReplanTick = Long.MIN_VALUE;
    }

    /**
     * Records the centre, heading and tick that later retarget calls compare against. It does not
     * touch the current plan or the work in flight.
     */
    private Retarget beginPlan(int cx, int cz, double dirX, double dirZ, long tick,
                               Retarget kind) {
        hasCentre = true;
        planCentreX = cx;
        planCentreZ = cz;
        // Directions shorter than 1e-6 become the zero heading rather than being divided by a
        // near-zero length.
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        planDirX = length < 1.0e-6 ? 0.0 : dirX / length;
        planDirZ = length < 1.0e-6 ? 0.0 : dirZ / length;
        planTick = tick;
        // The caller must now build a plan stamped with epoch() and return it. Until then retarget
        // answers NONE except for a teleport.
        planRequested = true;
        return kind;
    }

    /**
     * Accepts a computed plan. Stale epochs are dropped. Columns that left the
     * ring are pruned from {@code done} and are owed again.
     */
    void installPlan(long[] columns, int planEpoch) {
        // Wraps a raw column array in a plan and applies the same epoch check.
        installPlan(FarLodPlan.of(columns), planEpoch);
    }

    void installPlan(FarLodPlan columns, int planEpoch) {
        // A plan built before a teleport or reset is ignored, and planRequested stays set until a
        // current-epoch plan or failure arrives.
        if (planEpoch != epoch) {
            return;
        }
        plan = columns;
        planReady = true;
        planRequested = false;
        // Keep done columns within the ring plus two re-plans' movement.
        int limit = radius + replanMoveChunks * 2;
        long limitSquared = (long) limit * limit;
        done.removeOutside(planCentreX, planCentreZ, limitSquared);
    }

    /**
     * A plan build failed. Adopts a failed plan at the current epoch so the
     * request flag clears and {@link #retarget} retries through the failed-plan
     * backoff.
     */
    void planBuildFailed(int planEpoch) {
        // Stale failures are ignored just like stale plans.
        if (planEpoch != epoch) {
            return;
        }
        // Marks the request as answered with a failed plan, so retarget's failed-plan branch can
        // schedule the next attempt.
        plan = FarLodPlan.failedPlan();
        planReady = true;
        planRequested = false;
    }

    boolean planReady() {
        return planReady;
    }

    boolean planPending() {
        return planRequested;
    }

    /**
     * Up to {@code max} columns to submit now (possibly empty): queued retries
     * first, then the plan in order. Every column taken enters
     * {@link #inFlight} until {@link #complete} or a teleport.
     */
    LongArrayList takeWork(int max) {
        // Returns an empty list before a plan is ready or for max ≤ 0, and in that case neither
        // the retry queue nor the plan is touched.
        LongArrayList out = new LongArrayList(Math.max(max, 0));
        if (!planReady || max <= 0) {
            return out;
        }
        // Failed columns are retried ahead of the plan.
        while (out.size() < max && !retry.isEmpty()) {
            // A polled column is gone from the queue even when it is skipped, so it is not
            // re-queued if already done, sent or in flight.
            long column = retry.poll();
            // A column that completed or was sent since it was queued is skipped.
            if (!isDoneOrSent(column) && inFlight.add(column)) {
                noteOffered(column);
                out.add(column);
            }
        }
        // Every take counts toward MAX_PLAN_SCAN_PER_TAKE, skipped columns included, so a plan
        // dense with done columns is worked through across several calls.
        FarLodPlan current = plan;
        int scanned = 0;
        while (out.size() < max && scanned < MAX_PLAN_SCAN_PER_TAKE && current.ready()) {
            long column = current.take();
            scanned++;
            if (isDoneOrSent(column) || inFlight.contains(column)) {
                continue;
            }
            inFlight.add(column);
            noteOffered(column);
            out.add(column);
        }
        return out;
    }

    /** Debug-only classification of why a column is being offered. */
    private void noteOffered(long column) {
        // Outside debug mode this returns before touching any counter.
        if (!HISTORY_DEBUG) {
            return;
        }
        LongOpenHashSet started = everStarted;
        Long2IntOpenHashMap dropped = this.dropped;
        if (started == null || dropped == null) {
            return;
        }
        // Checks run in a fixed order: sent history wins, then a resident mark, then never-started
        // columns, and only previously started columns fall to their drop class.
        if (sent.contains(column)) {
            offeredHistory++;
        } else if (dropped.get(column) == DROP_RESIDENT) {
            offeredResident++;
        } else if (!started.contains(column)) {
            offeredNew++;
        } else {
            switch (dropped.get(column)) {
                case DROP_INVALIDATED -> offeredInvalidated++;
                case DROP_RESET -> offeredReset++;
                case DROP_FAILED -> offeredFailed++;
                case DROP_CANCELLED -> offeredCancelled++;
                case DROP_EVICTED -> offeredEvicted++;
                default -> offeredPruned++;
            }
        }
        // The column is recorded as started after classification, so its first offer counts as
        // new.
        started.add(column);
    }

    /** Debug-only: marks a column as resident. */
    void noteResident(long column) {
        if (HISTORY_DEBUG && dropped != null) {
            dropped.put(column, DROP_RESIDENT);
        }
    }

    /**
     * In-flight columns are deliberately not counted here, and callers test inFlight separately.
     */
    private boolean isDoneOrSent(long column) {
        return done.contains(column) || sent.contains(column);
    }

    /** Forgets a confirmed send; the column may be offered again. */
    void forgetSent(long column) {
        // In debug mode the column is marked resident only when it was actually in the history.
        if (sent.remove(column) && HISTORY_DEBUG && dropped != null) {
            dropped.put(column, DROP_RESIDENT);
        }
    }

    /** Records a confirmed send, evicting the oldest entries past capacity. */
    void rememberSent(long column) {
        // With capacity 0 nothing is recorded, so only done keeps columns from being offered
        // again.
        if (sentCapacity == 0) {
            return;
        }
        sent.add(column);
        // Evicts from the head of the linked set's insertion order until the size fits. Example:
        // with capacity 2 and history {a,b}, adding c evicts a.
        while (sent.size() > sentCapacity) {
            long evicted = sent.removeFirstLong();
            if (HISTORY_DEBUG && dropped != null) {
                dropped.put(evicted, DROP_EVICTED);
            }
        }
        if (HISTORY_DEBUG && dropped != null) {
            // A column just confirmed as sent loses any earlier drop class.
            dropped.remove(column);
        }
    }

    /**
     * Records one finished column. Failures are re-offered up to
     * {@link #MAX_ATTEMPTS}; after that the column counts as done (it stays
     * unemitted, a known gap), keeping an unbuildable column from retrying
     * forever.
     */
    boolean complete(long column, int resultEpoch, boolean failed) {
        // Results from an older epoch are counted and ignored. The caller sees false and the
        // in-flight set is left alone.
        if (resultEpoch != epoch) {
            discardedResults++;
            return false;
        }
        if (HISTORY_DEBUG && dropped != null) {
            dropped.putIfAbsent(column, DROP_UNSENT);
            if (failed) {
                dropped.put(column, DROP_FAILED);
            }
        }
        inFlight.remove(column);
        if (failed) {
            // addTo returns the previous count. With MAX_ATTEMPTS 3, the first two failures give
            // tries 1 and 2 and are re-queued, and the third gives 3 and falls through to done.
            int tries = attempts.addTo(column, 1) + 1;
            if (tries < MAX_ATTEMPTS) {
                retry.add(column);
                return true;
            }
            attempts.remove(column);
        } else {
            attempts.remove(column);
        }
        // Reached on success and on the final failure alike, so a column that failed three times
        // is never offered again this epoch unless invalidated.
        done.add(column);
        completedColumns++;
        return true;
    }

    /** Debug-only: marks a column whose job was cancelled. */
    void noteCancelled(long column) {
        if (HISTORY_DEBUG && dropped != null) {
            dropped.put(column, DROP_CANCELLED);
        }
    }

    /**
     * Diagnostics: how far, in columns, the ring is filled without a gap along
     * {@code (dirX, dirZ)} from {@code (cx, cz)}; {@code 0} when the first
     * column ahead is missing, {@code -1} when the direction is zero.
     */
    int filledAhead(int cx, int cz, double dirX, double dirZ) {
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length < 1.0e-6) {
            return -1;
        }
        double stepX = dirX / length;
        double stepZ = dirZ / length;
        int filled = 0;
        for (int step = 1; step <= radius; step++) {
            // Each step is rounded to the nearest column. Example: heading (1,1) becomes
            // (0.707,0.707), so step 1 checks (cx+1,cz+1) and step 2 checks (cx+1,cz+1) again.
            int x = cx + (int) Math.round(stepX * step);
            int z = cz + (int) Math.round(stepZ * step);
            // Counts a column as filled when it is done or in the sent history, and stops at the
            // first gap.
            if (!isDoneOrSent(FarLodPlanner.pack(x, z))) {
                break;
            }
            filled = step;
        }
        return filled;
    }

    /** A single column's data changed: owe it again. */
    void invalidate(long column) {
        if (HISTORY_DEBUG && dropped != null) {
            dropped.put(column, DROP_INVALIDATED);
        }
        // Removing the column from both sets lets takeWork offer it again. It still has to reach
        // the plan or the retry queue to be offered.
        done.remove(column);
        sent.remove(column);
    }

    /**
     * Clears all send history and plan state. The new epoch makes any old
     * in-flight result stale.
     */
    void reset() {
        // Every column ever offered is reclassified as reset before the counters below are
        // cleared.
        if (HISTORY_DEBUG && everStarted != null) {
            for (long column : everStarted) {
                dropped.put(column, DROP_RESET);
            }
        }
        // The new epoch makes pending plan builds and results stale, because installPlan,
        // planBuildFailed and complete all check it.
        epoch++;
        done.clear();
        sent.clear();
        inFlight.clear();
        retry.clear();
        attempts.clear();
        plan = FarLodPlan.of(new long[0]);
        planReady = false;
        clearFailedPlans();
        // Cleared explicitly because a pending request belongs to the old epoch and could never be
        // answered now.
        planRequested = false;
        hasCentre = false;
        completedColumns = 0;
        // Cleared here, unlike the debug offer counters and failedPlanWarnings, which keep their
        // lifetime totals.
        discardedResults = 0;
    }

    int inFlightCount() {
        return inFlight.size();
    }

    int doneCount() {
        return done.size();
    }

    int sentCount() {
        return sent.size();
    }

    String debugClassCounts() {
        return "new=" + offeredNew + ", pruned=" + offeredPruned
                + ", invalidated=" + offeredInvalidated + ", reset=" + offeredReset
                + ", failed=" + offeredFailed + ", cancelled=" + offeredCancelled
                + ", evicted=" + offeredEvicted + ", resident=" + offeredResident
                + ", history=" + offeredHistory;
    }

    static boolean historyDebug() {
        return HISTORY_DEBUG;
    }

    long planSize() {
        return plan.total();
    }

    FarLodPlan plan() {
        return plan;
    }

    /** Rough count of plan columns still owed. */
    long remainingEstimate() {
        // Only an estimate: done can include columns outside the current plan. The cap in
        // doneInPlan keeps the result from going negative.
        return Math.max(0, plan.total() - doneInPlan());
    }

    /** Done columns, capped at the plan's size. */
    private long doneInPlan() {
        return Math.min(done.size(), plan.total());
    }

    long completedColumns() {
        return completedColumns;
    }

    long discardedResults() {
        return discardedResults;
    }

    /** True once the current plan is finished and nothing is in flight or queued for retry. */
    boolean ringComplete() {
        // False before any plan is ready. A column that failed but can still be retried keeps the
        // ring incomplete.
        return planReady && plan.finished() && inFlight.isEmpty() && retry.isEmpty();
    }

    int centreX() {
        return centreX;
    }

    int centreZ() {
        return centreZ;
    }
}
