/*
 * Gathers counters and last-seen values from DH fill hooks in static atomics and writes them as
 * DHFILL log lines. canQueue, poolAccepts, retrievalPass, submit and worldGenDone only count
 * outcomes or record the latest values. logDh, at most once per LOG_INTERVAL_TICKS, logs the stage
 * probe line and a summary. The summary resets the rate counters but keeps the split, generated
 * and submit totals. Section holds per-slab timing sums and tick counters, and its line method
 * averages those sums over the sections finished since the previous line.
 */
package dev.mc3.compat.dh;

import dev.mc3.Mc3;
import dev.mc3.server.FarLodStageProbe;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Diagnostics for DH terrain-fill supply: how often DH could queue work, how often the pool
 * accepted it, retrieval passes, submissions by detail level, and generated versus split
 * sections. Enabled with {@code -Dmc3.dhFillProbe=true}.
 */
public final class DhFillProbe {

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case, so an unset
     * property means off.
     */
    public static final boolean ENABLED = Boolean.getBoolean("mc3.dhFillProbe");

    static final long LOG_INTERVAL_TICKS = 100;
    /**
     * Number of histogram slots; submit and Section.request clamp detail levels outside 0 to 23
     * into the first or last slot.
     */
    static final int DETAIL_LEVELS = 24;

    private static final AtomicLong CAN_QUEUE_TRUE = new AtomicLong();
    private static final AtomicLong CAN_QUEUE_FALSE = new AtomicLong();
    private static final AtomicLong POOL_ACCEPT_TRUE = new AtomicLong();
    private static final AtomicLong POOL_ACCEPT_FALSE = new AtomicLong();
    private static final AtomicLong PASSES = new AtomicLong();
    private static final AtomicLong SPLITS = new AtomicLong();
    private static final AtomicLong SUCCESSES = new AtomicLong();
    private static final AtomicLongArray SUBMIT_BY_DETAIL = new AtomicLongArray(DETAIL_LEVELS);

    /**
     * Stays -1 until the first report, so a summary logged before any report shows -1.
     */
    private static volatile int lastWaiting = -1;
    private static volatile int lastInProgress = -1;
    private static volatile int lastChunkUpdates = -1;
    private static volatile int lastMaxQueue = -1;
    private static volatile int lastMissing = -1;
    private static volatile int lastQueued = -1;
    /**
     * Marks "never logged" and is passed to DhLodStatus.due as the previous tick.
     */
    private static volatile long lastDhLogTick = Long.MIN_VALUE;

    private DhFillProbe() {
    }

    static String millis(long nanos, long count) {
        // Average in milliseconds with two decimals and a dot as the decimal sign. The count is at
        // least 1, so an empty interval divides by 1: 3,000,000 ns over a count of 2 gives "1.50".
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0D / Math.max(1, count));
    }

    static String histogram(AtomicLongArray counts) {
        StringBuilder text = new StringBuilder();
        for (int detail = 0; detail < counts.length(); detail++) {
            long count = counts.get(detail);
            // Only non-zero slots are listed, so slot 3 with 5 and slot 7 with 2 give "3:5,7:2",
            // and all zeros give "-".
            if (count > 0)
                text.append(text.isEmpty() ? "" : ",").append(detail).append(':').append(count);
        }

        return text.isEmpty() ? "-" : text.toString();
    }

    /**
     * Counts the outcome and keeps only the latest queue figures, which logDh reports as they
     * stand.
     */
    public static void canQueue(boolean accepted,
                                int waiting,
                                int inProgress,
                                int chunkUpdates,
                                int maxQueue) {
        (accepted ? CAN_QUEUE_TRUE : CAN_QUEUE_FALSE).incrementAndGet();
        lastWaiting = waiting;
        lastInProgress = inProgress;
        lastChunkUpdates = chunkUpdates;
        lastMaxQueue = maxQueue;
    }

    public static void poolAccepts(boolean accepted) {
        (accepted ? POOL_ACCEPT_TRUE : POOL_ACCEPT_FALSE).incrementAndGet();
    }

    public static void retrievalPass(int missing, int queued) {
        PASSES.incrementAndGet();
        lastMissing = missing;
        lastQueued = queued;
    }

    public static void submit(int detail) {
        // Out-of-range levels land in the edge slots: -1 counts as 0 and 30 counts as 23.
        SUBMIT_BY_DETAIL.incrementAndGet(Math.clamp(detail, 0, DETAIL_LEVELS - 1));
    }

    /**
     * Any state other than REQUIRES_SPLITTING counts as generated.
     */
    public static void worldGenDone(String state) {
        ("REQUIRES_SPLITTING".equals(state) ? SPLITS : SUCCESSES).incrementAndGet();
    }

    static void logDh(long tick) {
        // Returns without logging until the interval is due, and lastDhLogTick advances only when
        // a line is written.
        if (!DhLodStatus.due(lastDhLogTick, tick, LOG_INTERVAL_TICKS))
            return;

        lastDhLogTick = tick;
        Mc3.LOGGER.info(FarLodStageProbe.line());
        // getAndSet(0) makes the queue, pool and pass counts per interval, while the splits,
        // generated and submit histogram are cumulative totals.
        Mc3.LOGGER.info("DHFILL dh can_queue={}/{} pool_accepts={}/{} passes={} missing={} queued={} waiting={} in_progress={} chunk_updates={} max_queue={} splits={} generated={} submits_by_section_detail={}",
            CAN_QUEUE_TRUE.getAndSet(0),
            CAN_QUEUE_FALSE.getAndSet(0),
            POOL_ACCEPT_TRUE.getAndSet(0),
            POOL_ACCEPT_FALSE.getAndSet(0),
            PASSES.getAndSet(0),
            lastMissing,
            lastQueued,
            lastWaiting,
            lastInProgress,
            lastChunkUpdates,
            lastMaxQueue,
            SPLITS.get(),
            SUCCESSES.get(),
            histogram(SUBMIT_BY_DETAIL));
    }

    /** Per-slab counters; most are reset when a line is emitted. */
    public static final class Section {

        final AtomicLong finished = new AtomicLong();
        final AtomicLong queueWait = new AtomicLong();
        final AtomicLong generateWall = new AtomicLong();
        final AtomicLong convert = new AtomicLong();
        final AtomicLong executorWait = new AtomicLong();
        final AtomicLong deliver = new AtomicLong();
        final AtomicLong consumer = new AtomicLong();
        final AtomicLongArray requestsByDataDetail = new AtomicLongArray(DETAIL_LEVELS);
        /**
         * Running totals as of the previous line. finished and the caller's column figures are
         * cumulative, so each line reports their growth against these.
         */
        private long loggedFinished;
        private long loggedColumnBusy;
        private long loggedColumns;

        final AtomicLong ticksWithQueue = new AtomicLong();
        final AtomicLong ticksPausedByDh = new AtomicLong();
        final AtomicLong ticksNearBurst = new AtomicLong();

        /**
         * Counts each tick that had queued work, and which of those were paused by DH or near a
         * burst. line reports paused over total and resets both.
         */
        void startTick(boolean pausedByDh, boolean nearBurst) {
            this.ticksWithQueue.incrementAndGet();
            if (pausedByDh) this.ticksPausedByDh.incrementAndGet();
            if (nearBurst) this.ticksNearBurst.incrementAndGet();
        }

        void request(int dataDetail) {
            this.requestsByDataDetail.incrementAndGet(Math.clamp(dataDetail, 0, DETAIL_LEVELS - 1));
        }

        String line(int slab, long columnBusyNanos, long columns) {
            long done = this.finished.get();
            // The divisors are at least 1. Example: with finished at 40 and 30 at the last line,
            // the 10 new sections turn a queueWait sum of 50,000,000 ns into "5.00".
            long sections = Math.max(1, done - this.loggedFinished);
            // columnBusyNanos and columns are running totals from the caller, so only their growth
            // since the last line is averaged.
            long columnDelta = Math.max(1, columns - this.loggedColumns);

            String text = "DHFILL slab="
                + slab
                + " finished="
                + done
                + " new="
                + (done - this.loggedFinished)
                + " avg_ms"
                + " queue_wait="
                + millis(this.queueWait.getAndSet(0), sections)
                + " generate_wall="
                + millis(this.generateWall.getAndSet(0), sections)
                + " convert_cpu="
                + millis(this.convert.getAndSet(0), sections)
                + " executor_wait="
                + millis(this.executorWait.getAndSet(0), sections)
                + " deliver="
                + millis(this.deliver.getAndSet(0), sections)
                + " dh_complete="
                + millis(this.consumer.getAndSet(0), sections)
                + " column_cpu="
                + millis(columnBusyNanos - this.loggedColumnBusy, columnDelta)
                + " columns="
                + (columns - this.loggedColumns)
                + " ticks_paused_by_dh="
                + this.ticksPausedByDh.getAndSet(0)
                + "/"
                + this.ticksWithQueue.getAndSet(0)
                + " ticks_near_burst="
                + this.ticksNearBurst.getAndSet(0)
                + " requests_by_data_detail="
                + histogram(this.requestsByDataDetail);

            // Stored after the text is built, so the next line measures from this one.
            this.loggedFinished = done;
            this.loggedColumnBusy = columnBusyNanos;
            this.loggedColumns = columns;
            return text;
        }
    }
}
