/*
 * Streams far level-of-detail cubes to one player each server tick: a ring of chunk columns
 * outside the near view is planned, generated and sent to a client that supports Voxy ingest. A
 * scheduler keyed by radius hands out columns, a plan for it is built on a CompletableFuture and
 * installed on a later tick, and generation workers push finished columns into a concurrent queue
 * that the tick thread drains into a send queue. Sends are limited by a per-tick allowance and,
 * off memory connections, by a refilling far-lane byte budget. An epoch shared through an
 * AtomicInteger lets reset and teleport cancel column tasks already in flight. Status and counter
 * lines are rebuilt on every live tick for display and periodic logging.
 */
package dev.mc3.server;

import dev.mc3.LinuxCpuPressure;
import dev.mc3.LinuxThreadNice;
import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.VoxyIngestPayload;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The far-LOD half of the per-tick ship loop: one generation ring outside the
 * near view, generated column by column, streamed as Voxy ingest packets under
 * a far-lane byte budget.
 *
 * Every column task goes through FarLodGeneration with a per-column cancel
 * predicate that compares the shared epoch.
 *
 * Call tick from the server tick thread only. The generation pool's workers
 * are the only off-thread code, and they touch only the ColumnResult queue and
 * the cancel predicate's AtomicInteger.
 */
final class FarLodFeed {
    /** Seconds between progress log lines (-Dmc3.farLodLogSeconds). */
    private static final long STATUS_LOG_INTERVAL_TICKS =
        20L * Math.clamp(Long.getLong("mc3.farLodLogSeconds", 60L), 1L, 3600L);
    /** Column results drained per tick. */
    private static final int MAX_DRAIN_PER_TICK = 1024;
    /** Cap of the far-lane byte tokens. */
    private static final long FAR_BYTE_TOKEN_CAP = 1_064_960L;
    /** Marks the start ramp as not yet started. */
    private static final long RAMP_UNSET = Long.MIN_VALUE / 2;

    /**
     * The cube y window passed to far column generation; VOXY_OLD_MAX_CUBE_Y is
     * the lower ceiling handed along with it.
     */
    static final int VOXY_MIN_CUBE_Y = -256;
    /**
     * Passed unchanged into every ColumnRequest that startColumns builds; nothing else in this
     * class reads these three bounds.
     */
    static final int VOXY_MAX_CUBE_Y = 2047;
    static final int VOXY_OLD_MAX_CUBE_Y = 255;

    /**
     * Generation workers fill this through generation.submit, and only the tick thread polls it,
     * in drainResults; reset and teleport clear it, and results that land after a clear still go
     * through sched.complete.
     */
    private final ConcurrentLinkedQueue<FarLodGeneration.ColumnResult> results = new ConcurrentLinkedQueue<>();
    private final FarLodSendQueue pendingSend = new FarLodSendQueue();
    /**
     * Each column task's cancel predicate reads this value: reset increments it, and a teleport
     * sets it to the scheduler's epoch, so a task started with any other epoch sees its predicate
     * turn true.
     */
    private final AtomicInteger epochRef = new AtomicInteger();

    /** Non-null while the feed is live; radius-keyed. */
    private @Nullable FarLodScheduler scheduler;
    /** A plan being built off-thread, with its epoch. */
    private @Nullable CompletableFuture<FarLodPlan> planFuture;
    /**
     * Epoch captured when the plan was requested; adoptPlan and the failure path hand it to the
     * scheduler so the plan or failure is matched to the epoch it was built for.
     */
    private int planFutureEpoch;
    /** Far-lane byte tokens, refilled per tick up to a cap. */
    private long byteTokens = FAR_BYTE_TOKEN_CAP;
    /**
     * Long.MIN_VALUE means no refill has happened yet, which makes refill return the full cap.
     */
    private long byteTokenTick = Long.MIN_VALUE;
    /** Cumulative counters for the status line. */
    private long sentCubes;
    private long skippedResident;
    private long generatedCubes;
    /**
     * Counts cubes, not columns: cubes of results the scheduler refused, plus queued cubes dropped
     * on a teleport.
     */
    private long droppedStale;
    /**
     * Columns, not cubes, as are the empty and failed counters below.
     */
    private long droppedCancelledColumns;
    private long emptyColumns;
    private long failedColumns;
    /** Rate window for completed columns per second. */
    private long rateTick = Long.MIN_VALUE;
    /**
     * Baselines taken at rateTick; each rate is the growth since these values, divided by the
     * seconds elapsed.
     */
    private long rateDone;
    private double columnsPerSecond;
    private long rateGenerated;
    private long rateSent;
    private double generatedPerSecond;
    private double sentPerSecond;
    /**
     * Long.MIN_VALUE marks no status line yet; the first live tick only records the tick, so the
     * first progress log comes one full interval later.
     */
    private long lastStatusLogTick = Long.MIN_VALUE;
    /**
     * Cleared on reset and on teleport, so the ring-complete line and probe counts are logged once
     * for each ring.
     */
    private boolean ringCompleteLogged;
    /** Probe counts as of the last ring-complete (walked, skipped). */
    private long[] presenceLogged = {0, 0};

    /**
     * This ring's probe counts over the last-logged snapshot. A drop in either
     * counter means the counts restarted, so the current totals are taken as
     * the delta.
     */
    static long[] presenceSince(long[] total, long[] last) {
        // For example, total {10, 4} over last {6, 2} gives {4, 2}; total {3, 9} over last {6, 2}
        // counts as restarted, and a copy of {3, 9} is returned.
        final boolean restarted = total[0] < last[0] || total[1] < last[1];
        return restarted
            ? total.clone()
            : new long[]{total[0] - last[0], total[1] - last[1]};
    }
    /** Tick the start ramp counts from; unset until the first live tick. */
    private long rampStartTick = RAMP_UNSET;
    /** Whether the missing-generation notice was already logged. */
    private boolean unavailableLogged;
    /**
     * Shows the reason idle was given, or the line that updateStatus formats on each live tick.
     */
    private String status = "off";
    private String counters = "";
    /** Filled ring chunks ahead of the player, sampled with the rate window. */
    private int filledAhead = -1;

    /** Drop the ring and its queued work. */
    void reset() {
        // Bumping the epoch makes the cancel predicate of every in-flight column task true.
        epochRef.incrementAndGet();
        // The scheduler is reset before the field is cleared, so its own state is dropped along
        // with this feed's reference to it.
        final FarLodScheduler s = scheduler;
        if (s != null) {
            s.reset();
        }
        scheduler = null;
        // The future is dropped without being cancelled; a plan still building finishes but is
        // never adopted, because adoptPlan only looks at this field.
        planFuture = null;
        results.clear();
        pendingSend.clear();
        // A full bucket and an unset refill tick mean the next send starts from the cap.
        byteTokens = FAR_BYTE_TOKEN_CAP;
        byteTokenTick = Long.MIN_VALUE;
        ringCompleteLogged = false;
        generatedCubes = 0;
        droppedStale = 0;
        droppedCancelledColumns = 0;
        emptyColumns = 0;
        failedColumns = 0;
        skippedResident = 0;
        sentCubes = 0;
        // The rate window restarts on the next updateStatus, which only takes a baseline;
        // lastStatusLogTick, presenceLogged and unavailableLogged are kept.
        rateTick = Long.MIN_VALUE;
        columnsPerSecond = 0.0;
        filledAhead = -1;
        generatedPerSecond = 0.0;
        sentPerSecond = 0.0;
        counters = "";
        status = "off";
    }

    /** Install a fresh ring of the given radius: the feed's own reset plus a new scheduler. */
    FarLodScheduler installScheduler(final int radius) {
        // Reset runs first so the new scheduler is built with the epoch it just incremented, one
        // that no column task of the old ring carries.
        reset();
        final FarLodScheduler s = new FarLodScheduler(radius, epochRef.get());
        scheduler = s;
        // The start ramp restarts on the first live tick after the install.
        rampStartTick = RAMP_UNSET;
        return s;
    }

    /** Tell the scheduler that a cube's column is already resident. */
    void noteResident(final CubePos cube) {
        final FarLodScheduler s = scheduler;
        if (s != null) {
            // The key is packed from x and z only, so any cube marks its whole column.
            s.noteResident(FarLodPlanner.pack(cube.x(), cube.z()));
        }
    }

    /** The far-LOD status line, recomputed each live tick. */
    String status() {
        return this.status;
    }

    /** The far-LOD counters line, recomputed with the status. */
    String counters() {
        return this.counters;
    }

    /**
     * One tick of the ring: plan on position changes, install a finished plan,
     * drain finished columns into the send queue, send queued cubes under the
     * allowance, then start new column tasks. Returns the cubes sent.
     */
    int tick(
        final ServerLevel level,
        final ServerPlayer player,
        final LevelCubeRepository repository,
        final CubeTrackingView view,
        final int remainingBudget,
        final boolean nearPending,
        final boolean memoryConnection
    ) {
        final Mc3Config config = Mc3Config.get();
        // The feed is off when disabled or when the Voxy view distance is zero or negative; idle
        // drops any live ring.
        if (!config.farLodEnabled || config.voxyViewDistance <= 0) {
            this.idle("off");
            return 0;
        }
        // The client must accept Voxy ingest payloads, or nothing can be sent to it.
        if (!Mc3Networking.supportsVoxyIngest(player)) {
            this.idle("no voxy client");
            return 0;
        }
        final FarLodGeneration generation = repository.farLodGeneration();
        if (generation == null) {
            // unavailableLogged is never cleared, so this notice is logged at most once for each
            // feed instance.
            if (!this.unavailableLogged) {
                this.unavailableLogged = true;
                Mc3.LOGGER.info(
                    "Far LOD generation is unavailable for {} (needs the per_cube generation mode)",
                    level.dimension().identifier()
                );
            }
            this.idle("unavailable");
            return 0;
        }

        // The configured radius is combined with the radius from voxyworldgenv2.json, which is
        // read once and then cached.
        final int radius = FarLodPlanner.effectiveRadius(config.farLodRadius, worldGenV2Radius());
        FarLodScheduler sched = this.scheduler;
        // A changed radius rebuilds the ring from scratch, and installScheduler zeroes every
        // counter shown in the status.
        if (sched == null || sched.radius() != radius) {
            sched = installScheduler(radius);
            Mc3.LOGGER.info("Far LOD ring: radius {} chunks, {} workers, surface depth {} cubes, decoration {}",
                radius, generation.workers(), config.farLodSurfaceDepthCubes,
                config.farLodDecorate ? "on" : "off");
        }
        final long tick = level.getGameTime();
        // The ramp counts from the first live tick after installScheduler, which marks it unset.
        if (this.rampStartTick == RAMP_UNSET) {
            this.rampStartTick = tick;
            LinuxCpuPressure.mark(System.nanoTime());
        }
        // Average tick time feeds the send and start allowances and the paused state in the status
        // line.
        final long tickNanos = level.getServer().getAverageTickTimeNanos();
        final CubePos center = view.center();
        final Vec3 look = player.getLookAngle();

        // The order matters: drain runs before send so columns finished since the last tick can go
        // out now, and send runs before the start allowance so it sees the queue size after this
        // tick's sends; a plan requested here is rarely done by adoptPlan on the same tick.
        this.planIfNeeded(sched, center, look, tick);
        this.adoptPlan(sched);
        this.drainResults(sched);

        // The allowance combines the configured sends per tick, the caller's remaining budget, the
        // tick time and the queue length.
        final int sent = this.send(sched, player, repository, view,
            FarLodBudget.sendAllowance(config.farLodSendsPerTick, remainingBudget, tickNanos,
                this.pendingSend.size()),
            tick, memoryConnection);

        // The fraction grows with the ticks since rampStartTick, which a teleport also resets.
        final double rampFraction = FarLodBudget.rampFraction(tick - this.rampStartTick);
        // While the scheduler holds off for near work, no column tasks start at all this tick.
        final int starts = sched.holdsOffForNear(tick, nearPending, FarLodScheduler.DEFAULT_HOLDOFF_TICKS) ? 0
            : FarLodBudget.startAllowance(
                generation.workers(),
                sched.inFlightCount(),
                this.pendingSend.size(),
                nearPending,
                tickNanos,
                HeapPressure.oldGenFraction(),
                rampFraction
            );
        // Near work is shared when the near-busy pool width leaves more than one worker.
        final boolean sharing = nearPending
            && FarLodBudget.nearBusyWidth(generation.workers(), rampFraction, FarLodBudget.NEAR_BUSY_WORKER_SHARE) > 1;
        this.startForTick(sched, generation, view, starts, nearPending, sharing, LinuxThreadNice.workersLowered());
        this.updateStatus(sched, generation, nearPending, sharing, tickNanos, tick, center, look);
        // Only cubes actually sent count; skipped near or resident cubes do not.
        return sent;
    }

    /** Stop generating and streaming, dropping a live ring, and show why. */
    private void idle(final String why) {
        // Resetting only a live ring keeps an idle feed from bumping the epoch and clearing queues
        // on every tick.
        if (this.scheduler != null) {
            this.reset();
        }
        this.status = why;
    }

    /**
     * Request a new plan off the tick thread when the scheduler retargets; a
     * teleport also drops the queued results and sends.
     */
    private void planIfNeeded(
        final FarLodScheduler sched,
        final CubePos center,
        final Vec3 look,
        final long tick
    ) {
        // NONE keeps the current plan; TELEPORT also drops queued work; any other retarget only
        // requests a new plan.
        final FarLodScheduler.Retarget retarget = sched.retarget(center.x(), center.z(), look.x, look.z, tick);
        if (retarget == FarLodScheduler.Retarget.NONE) {
            return;
        }
        if (retarget == FarLodScheduler.Retarget.TELEPORT) {
            // The scheduler's epoch after the teleport becomes the shared one, so every in-flight
            // task started under another epoch cancels.
            this.epochRef.set(sched.epoch());
            this.rampStartTick = tick;
            this.results.clear();
            // Queued cubes are counted as stale before the queue is emptied.
            this.droppedStale += this.pendingSend.size();
            // Each queued column is invalidated in the scheduler first, because clearing the queue
            // loses the column list.
            this.pendingSend.forEachColumn(sched::invalidate);
            this.pendingSend.clear();
            this.ringCompleteLogged = false;
        }
        final int epoch = sched.epoch();
        // Position, radius and look are copied into locals so the async builder reads only its own
        // values and touches neither the scheduler nor the player off the tick thread.
        final int cx = center.x();
        final int cz = center.z();
        final int radius = sched.radius();
        final double dx = look.x;
        final double dz = look.z;
        // Recorded before submission and overwriting any earlier request; an unfinished earlier
        // future is simply replaced and never adopted.
        this.planFutureEpoch = epoch;
        try {
            // supplyAsync without an executor runs the build on the common ForkJoinPool.
            this.planFuture = CompletableFuture.supplyAsync(
                () -> FarLodPlan.build(cx, cz, radius, dx, dz, 0.4)
            );
        } catch (final RuntimeException e) {
            // If submission throws, no future is kept and the scheduler is told, under the
            // requested epoch, that the build failed.
            this.planFuture = null;
            Mc3.LOGGER.warn("Far LOD plan build could not start; a new plan is tried with the failed-plan back-off", e);
            sched.planBuildFailed(epoch);
        }
    }

    /** Install a completed plan, on the tick thread. */
    void adoptPlan(final FarLodScheduler sched) {
        final CompletableFuture<FarLodPlan> future = this.planFuture;
        // An unfinished plan is looked at again on the next tick.
        if (future == null || !future.isDone()) {
            return;
        }
        this.planFuture = null;
        // join is not called on a failed future, since it would throw a CompletionException.
        if (future.isCompletedExceptionally()) {
            Mc3.LOGGER.warn("Far LOD plan build failed; a new plan is tried with the failed-plan back-off");
            sched.planBuildFailed(this.planFutureEpoch);
            return;
        }
        // join does not block here, because the future is already done.
        final FarLodPlan plan = future.join();
        if (FarLodPlan.PLAN_DEBUG) {
            final FarLodPlan previous = sched.plan();
            Mc3.LOGGER.info(
                "Far LOD plan: radius {}, {} columns, first block {} ms; previous plan read {} of {} columns in {} blocks, later blocks {} ms in total, {} ms the largest",
                sched.radius(), plan.total(),
                String.format(Locale.ROOT, "%.2f", plan.firstBuildNanos() / 1_000_000.0),
                previous.consumed(), previous.total(), previous.blockCount(),
                String.format(Locale.ROOT, "%.2f", previous.laterBuildNanos() / 1_000_000.0),
                String.format(Locale.ROOT, "%.2f", previous.laterBuildMaxNanos() / 1_000_000.0)
            );
        }
        // The epoch recorded at request time goes along, not the current one.
        sched.installPlan(plan, this.planFutureEpoch);
    }

    /** Move finished columns into the send queue, at most MAX_DRAIN_PER_TICK a tick. */
    void drainResults(final FarLodScheduler sched) {
        int drained = 0;
        FarLodGeneration.ColumnResult result;
        // At most 1024 results a tick; the count is tested before poll, so no result is taken
        // beyond the cap, and the rest wait in the queue.
        while (drained < MAX_DRAIN_PER_TICK && (result = this.results.poll()) != null) {
            drained++;
            // A refused result is counted as stale and its cubes are dropped.
            if (!sched.complete(result.column(), result.epoch(), result.failed())) {
                this.droppedStale += result.cubes().size();
                continue;
            }
            // Checks run in order after complete: a failed result counts as failed even if it was
            // also cancelled, then cancelled, then empty.
            if (result.failed()) {
                this.failedColumns++;
                continue;
            }
            if (result.cancelled()) {
                this.droppedCancelledColumns++;
                sched.noteCancelled(result.column());
                continue;
            }
            if (result.cubes().isEmpty()) {
                this.emptyColumns++;
                continue;
            }
            this.generatedCubes += result.cubes().size();
            // The column is remembered as sent when its cubes are queued, not when they reach the
            // client.
            this.pendingSend.add(result);
            sched.rememberSent(result.column());
        }
    }

    /** Cubes generated and waiting to be sent. */
    int pendingSendCount() {
        return this.pendingSend.size();
    }

    /** Cubes generated since the last ring reset. */
    long generatedCubeCount() {
        return this.generatedCubes;
    }

    /** Whether far work yields to near work this tick: near is busy and not shared. */
    static boolean yieldsToNear(final boolean nearPending, final boolean nearShares) {
        // True only when near work is pending and is not being shared.
        return nearPending && !nearShares;
    }

    /**
     * Whether far work submitted this tick runs under the pool's near lane:
     * only while far work yields to near, and only once the workers were
     * lowered.
     */
    static boolean nearLane(final boolean nearPending, final boolean nearShares, final boolean workersLowered) {
        // For example, near pending with sharing off and workers lowered gives true; sharing on
        // gives false whatever the other flags are.
        return yieldsToNear(nearPending, nearShares) && workersLowered;
    }

    /** Start this tick's column tasks, on the near lane where nearLane says so. */
    void startForTick(
        final FarLodScheduler sched, final FarLodGeneration generation, final CubeTrackingView view,
        final int starts, final boolean nearPending, final boolean nearShares, final boolean workersLowered
    ) {
        this.startColumns(sched, generation, view, starts,
            nearLane(nearPending, nearShares, workersLowered));
    }

    /** Start column tasks off the near lane. */
    void startColumns(
        final FarLodScheduler sched,
        final FarLodGeneration generation,
        final CubeTrackingView view,
        final int starts
    ) {
        this.startColumns(sched, generation, view, starts, false);
    }

    /**
     * Take that many columns from the scheduler and submit them. Each task is
     * cancelled once the shared epoch moves past the one it was started with.
     */
    void startColumns(
        final FarLodScheduler sched,
        final FarLodGeneration generation,
        final CubeTrackingView view,
        final int starts,
        final boolean nearLane
    ) {
        // Zero or negative starts return before the scheduler is asked for work.
        if (starts <= 0) {
            return;
        }
        // The scheduler may return fewer columns than asked, so the loop runs over what came back.
        final LongArrayList work = sched.takeWork(starts);
        final CubePos center = view.center();
        for (int i = 0; i < work.size(); i++) {
            final long column = work.getLong(i);
            // Each task captures the scheduler's epoch, but its predicate compares it with
            // epochRef, so bumping the shared epoch alone cancels it.
            final int epoch = sched.epoch();
            final boolean accepted = generation.submit(new FarLodGeneration.ColumnRequest(
                column, epoch, center.x(), center.y(), center.z(),
                view.horizontalRadius(), view.verticalRadius(),
                () -> this.epochRef.get() != epoch,
                VOXY_MIN_CUBE_Y,
                VOXY_MAX_CUBE_Y,
                VOXY_OLD_MAX_CUBE_Y
            ), this.results, nearLane);
            if (!accepted) {
                // Submission refused: complete the column as failed so it is not left in flight.
                sched.complete(column, epoch, true);
            }
        }
    }

    /**
     * Send up to the allowance from the queue in arrival order, spending
     * far-lane byte tokens unless on a memory connection. Cubes inside the near
     * view or already loaded are skipped; the scan stops after four cubes per
     * allowed send.
     */
    private int send(
        final FarLodScheduler sched,
        final ServerPlayer player,
        final LevelCubeRepository repository,
        final CubeTrackingView view,
        final int allowance,
        final long tick,
        final boolean memoryConnection
    ) {
        // An empty queue or no allowance leaves the byte tokens and refill tick untouched.
        if (allowance <= 0 || this.pendingSend.isEmpty()) {
            return 0;
        }
        // On a memory connection tokens are neither refilled nor spent, and byteTokenTick stays
        // where it was.
        if (!memoryConnection) {
            this.byteTokens = this.refill(tick);
            this.byteTokenTick = tick;
        }
        int sent = 0;
        int scanned = 0;
        final CubePos center = view.center();
        // Covered cubes count toward scanned but not toward sent; with an allowance of 5 at most
        // 20 cubes are looked at, so a long run of covered cubes can end the loop early.
        while (sent < allowance && scanned < allowance * 4 && !this.pendingSend.isEmpty()) {
            final VoxyIngestPayload payload = this.pendingSend.peekPayload();
            final CubePos cube = payload.cubePos();
            scanned++;
            // A cube is skipped when it lies inside the near view around the view center or is
            // already loaded in the repository.
            final boolean covered = FarLodPlanner.insideNearView(
                cube.x(), cube.y(), cube.z(),
                center.x(), center.y(), center.z(),
                view.horizontalRadius(), view.verticalRadius()
            ) || repository.getIfLoaded(cube).isPresent();
            if (covered) {
                // forgetSent runs only when the removed entry reports covered.
                final FarLodSendQueue.Entry entry = this.pendingSend.poll(true);
                if (entry != null && entry.covered()) {
                    sched.forgetSent(entry.column());
                }
                this.skippedResident++;
                continue;
            }
            final long bytes = CubeSender.voxyPayloadBytes(
                payload.sectionData(), payload.skyLight(), payload.blockLight()
            );
            // Break, not skip: the head cube waits for tokens, which keeps arrival order; with
            // 30000 tokens a 40000-byte cube waits for the next refill of 32768 bytes a tick.
            if (!memoryConnection && bytes > this.byteTokens) {
                break;
            }
            final FarLodSendQueue.Entry entry = this.pendingSend.poll(false);
            Mc3Networking.sendVoxyIngest(player, payload);
            if (entry != null && entry.covered()) {
                sched.forgetSent(entry.column());
            }
            if (!memoryConnection) {
                // Sending happens only when bytes do not exceed the tokens, so the balance stays
                // at zero or above.
                this.byteTokens -= bytes;
            }
            sent++;
            this.sentCubes++;
        }
        return sent;
    }

    /**
     * The far-lane byte tokens after refilling for the ticks since the last
     * refill (at most 64), capped; full when there was no earlier refill.
     */
    private long refill(final long tick) {
        // With no earlier refill, or when game time has gone backwards, the bucket starts full.
        if (this.byteTokenTick == Long.MIN_VALUE || tick < this.byteTokenTick) {
            return FAR_BYTE_TOKEN_CAP;
        }
        final long bytesPerTick = 32768L;
        // For example, 100000 tokens after 10 ticks become 100000 + 10 * 32768 = 427680, still
        // under the cap; from empty, 33 ticks (1081344 bytes) already reach it, and the 64-tick
        // limit keeps a huge gap from growing the product.
        final long elapsed = Math.min(tick - this.byteTokenTick, 64L);
        return Math.min(
            FAR_BYTE_TOKEN_CAP,
            Math.max(0, this.byteTokens) + elapsed * bytesPerTick
        );
    }

    /**
     * Picks one state in priority order, samples the look-ahead and rates, rebuilds both lines and
     * logs progress at the configured interval.
     */
    private void updateStatus(
        final FarLodScheduler sched,
        final FarLodGeneration generation,
        final boolean nearPending,
        final boolean nearShareCapable,
        final long tickNanos,
        final long tick,
        final CubePos center,
        final Vec3 look
    ) {
        final String state;
        // Complete wins over every other state, including a slow tick, once the ring is done and
        // nothing is left to send.
        if (sched.ringComplete() && this.pendingSend.isEmpty()) {
            state = "complete";
            if (!this.ringCompleteLogged) {
                this.ringCompleteLogged = true;
                Mc3.LOGGER.info(
                    "Far LOD ring complete: {} columns, {} cubes sent ({} ms a column; surface windows {}, {} fell back to cubes, {} deep columns lit again)",
                    sched.completedColumns(), this.sentCubes,
                    String.format(Locale.ROOT, "%.1f", generation.meanColumnMillis()),
                    FarLodGeneration.VOXY_SURFACE_WINDOWS ? "on" : "off",
                    FarLodGeneration.VOXY_WINDOW_FALLBACKS.get(),
                    FarLodGeneration.VOXY_BELOW_REDONE.get()
                );
                // Presence probe counts are logged once per completed ring.
                final long[] counts = generation.presenceProbeCounts();
                if (counts != null) {
                    final long[] ring = presenceSince(counts, this.presenceLogged);
                    // The new totals become the baseline for the next ring's deltas.
                    this.presenceLogged = counts;
                    Mc3.LOGGER.info(
                        "Far LOD presence probes since the last ring: {} evaluated, {} walked, {} skipped (since level load: {})",
                        ring[0] + ring[1], ring[0], ring[1], counts[0] + counts[1]
                    );
                }
            }
        } else if (tickNanos > 40_000_000L) {
            // Over 40 ms a tick counts as paused; integer division shows 52000000 ns as "paused
            // (tick 52 ms)".
            state = "paused (tick " + tickNanos / 1_000_000 + " ms)";
        } else if (nearPending) {
            state = nearShareCapable ? "sharing with near" : "yielding to near";
        } else if (!sched.planReady()) {
            state = "planning";
        } else {
            state = "generating";
        }
        // filledAhead is sampled with the rate window, not every tick.
        if (this.rateTick == Long.MIN_VALUE || tick - this.rateTick >= 40L) {
            this.filledAhead = sched.filledAhead(center.x(), center.z(), look.x, look.z);
        }

        // Rates over a window of at least 40 ticks, recomputed only when it elapses.
        if (this.rateTick == Long.MIN_VALUE) {
            // The first call only takes baselines, so every rate stays 0 until 40 ticks have
            // passed.
            this.rateTick = tick;
            this.rateDone = sched.completedColumns();
            this.rateGenerated = this.generatedCubes;
            this.rateSent = this.sentCubes;
        } else if (tick - this.rateTick >= 40L) {
            // Game time runs at 20 ticks a second; for example, 60 ticks are 3.0 s, and 90 more
            // completed columns give 30 columns a second.
            final double seconds = (tick - this.rateTick) / 20.0;
            this.columnsPerSecond = (sched.completedColumns() - this.rateDone) / seconds;
            this.generatedPerSecond = (this.generatedCubes - this.rateGenerated) / seconds;
            this.sentPerSecond = (this.sentCubes - this.rateSent) / seconds;
            this.rateTick = tick;
            this.rateDone = sched.completedColumns();
            this.rateGenerated = this.generatedCubes;
            this.rateSent = this.sentCubes;
        }
        // filledAhead below zero means it has not been sampled since the last reset.
        this.status = String.format(
            Locale.ROOT, "far LOD r%d: %d/%d cols (%.0f/s, %.1f ms each), %d in flight, %s, %s",
            sched.radius(), sched.doneCount(), sched.planSize(),
            this.columnsPerSecond, generation.meanColumnMillis(),
            sched.inFlightCount(),
            this.filledAhead < 0 ? "ahead n/a" : "ahead " + this.filledAhead + " ch", state
        );
        // The counters show cumulative values since the last reset, next to the window rates.
        this.counters = String.format(
            Locale.ROOT,
            "far LOD cubes: generated %d (%.0f/s), queued %d, sent %d (%.0f/s) | dropped: near/resident %d, stale-epoch %d, cancelled cols %d | empty cols %d, failed cols %d",
            this.generatedCubes, this.generatedPerSecond,
            this.pendingSend.size(), this.sentCubes, this.sentPerSecond,
            this.skippedResident, this.droppedStale, this.droppedCancelledColumns,
            this.emptyColumns, this.failedColumns
        );
        // The first call only records the tick; later calls log once STATUS_LOG_INTERVAL_TICKS
        // have passed, and not at all once the ring is complete.
        if (this.lastStatusLogTick == Long.MIN_VALUE) {
            this.lastStatusLogTick = tick;
        } else if (tick - this.lastStatusLogTick >= STATUS_LOG_INTERVAL_TICKS && !sched.ringComplete()) {
            this.lastStatusLogTick = tick;
            Mc3.LOGGER.info("Far LOD progress: {}", this.status);
            // Scheduler class breakdown, only with history debugging on.
            if (FarLodScheduler.historyDebug()) {
                // other is the generation pool's finished columns minus those the scheduler has
                // completed.
                Mc3.LOGGER.info("Far LOD classes: {}, other={}, history={} | {}",
                    sched.debugClassCounts(),
                    generation.finishedColumns() - sched.completedColumns(),
                    sched.sentCount(), this.counters
                );
            }
        }
    }

    /** Lazily parsed radius from voxyworldgenv2.json. */
    @Nullable
    private static OptionalInt worldGenV2Radius;

    /**
     * Static and synchronized, so every feed shares one cached value; a missing file or any
     * failure caches an empty result, so the file is read at most once while the class stays
     * loaded.
     */
    private static synchronized OptionalInt worldGenV2Radius() {
        if (worldGenV2Radius == null) {
            OptionalInt parsed = OptionalInt.empty();
            try {
                final Path path = FabricLoader.getInstance().getConfigDir().resolve("voxyworldgenv2.json");
                if (Files.isRegularFile(path)) {
                    parsed = FarLodPlanner.parseWorldGenV2Radius(Files.readString(path));
                }
            } catch (final Exception e) {
                Mc3.LOGGER.debug("Could not read voxyworldgenv2.json for the far LOD radius", e);
            }
            worldGenV2Radius = parsed;
        }
        return worldGenV2Radius;
    }
}
