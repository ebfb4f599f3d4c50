/*
 * Decides how the four cardinal neighbours of a generated DH section get reloaded, and holds the
 * delayed ones until they are due. Two system properties fix DELAY_NANOS and SIDE_SKY_OWN_ONLY
 * when the class loads. route combines them with a per-thread own-only mark, set by ownOnly, and a
 * windowed check. reloadNeighbours sends neighbour positions to an immediate or a delayed consumer
 * according to a filled flag, which wasFilled can compute from a lookup. On the instance side,
 * neighbour records a deadline per position and drainDue emits and removes the positions whose
 * deadline has passed.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Routing and delay policy for reloading the cardinal neighbours of a generated DH section, plus a
 * queue of neighbour positions that become due after a delay.
 */
public final class DhNeighbourReloads {
    /**
     * Delay before a queued neighbour reload is due; default 2 s, set with {@code -Dmc3.dhNeighbourReloadMs}
     * (0 turns the delayed route off).
     */
    public static final long DELAY_NANOS = delayNanos(Long.getLong("mc3.dhNeighbourReloadMs", 2000L));

    /** True unless {@code mc3.dhSideSkyNeighbours} is {@code "on"}. */
    public static final boolean SIDE_SKY_OWN_ONLY = sideSkyOwnOnly(System.getProperty("mc3.dhSideSkyNeighbours"));

    /**
     * Null outside any ownOnly scope; isOwnOnly treats null and false alike.
     */
    private static final ThreadLocal<Boolean> OWN_ONLY = new ThreadLocal<>();

    /** Scope: the reload requests made during {@code run} are marked own-slab-only on this thread. */
    public static void ownOnly(Runnable run) {
        Boolean previous = OWN_ONLY.get();
        OWN_ONLY.set(true);
        try {
            run.run();
        } finally {
            // Restoring the previous value lets ownOnly scopes nest. The outermost scope removes
            // the entry instead of leaving a value behind on the thread.
            if (previous == null) {
                OWN_ONLY.remove();
            } else {
                OWN_ONLY.set(previous);
            }
        }
    }

    /** Whether the current thread is inside an {@link #ownOnly(Runnable)} scope. */
    public static boolean isOwnOnly() {
        return Boolean.TRUE.equals(OWN_ONLY.get());
    }

    static boolean sideSkyOwnOnly(String setting) {
        // Example: null or "off" gives true; only the exact string "on" gives false.
        return !"on".equals(setting);
    }

    /** Clamps the delay to 0..60000 ms and converts it to nanoseconds. */
    static long delayNanos(long millis) {
        // Example: 2000 gives 2,000,000,000 ns; -5 clamps to 0, which turns the delay off; 90000
        // clamps to 60000 ms, or 60,000,000,000 ns.
        return TimeUnit.MILLISECONDS.toNanos(Math.clamp(millis, 0L, 60000L));
    }

    /** How a generated DH section's cardinal neighbours are reloaded. */
    public enum Route {
        /** kept to its own slab */
        OWN_ONLY,
        /** neighbours are merged in */
        MERGE_NEIGHBOURS,
        /** passed through untouched */
        UNCHANGED,
    }

    /**
     * Own-slab-only when the switch is on and the request is marked own-only; otherwise neighbours are
     * merged when a delay is set and a windowed level exists.
     */
    public static Route route(boolean sideSkyOwnOnlySwitch, boolean ownOnlyMark, long delayNanos, BooleanSupplier windowed) {
        // The own-only branch wins over the delay: with both the switch and the mark set the
        // result is OWN_ONLY, even when a delay and a windowed level exist.
        if (sideSkyOwnOnlySwitch && ownOnlyMark) {
            return Route.OWN_ONLY;
        }
        // The windowed supplier is evaluated only when the delay is positive. Example: a delay of
        // 0 returns UNCHANGED without calling it.
        if (shouldDelay(delayNanos) && windowed.getAsBoolean()) {
            return Route.MERGE_NEIGHBOURS;
        }
        return Route.UNCHANGED;
    }

    /** Hands the four cardinal neighbours of {@code pos} to {@code immediate} if filled, otherwise to {@code delayed}. */
    public static void reloadNeighbours(boolean filled, long pos, LongConsumer immediate, LongConsumer delayed) {
        // One flag picks the consumer for all four neighbours, so they are never split between the
        // two routes.
        LongConsumer target = filled ? immediate : delayed;
        for (EDhDirection direction : EDhDirection.CARDINAL_COMPASS) {
            target.accept(DhSectionPos.getAdjacentPos(pos, direction));
        }
    }

    /** True iff the lookup at {@code pos} yields a {@link DhAncestorFill.Filled} marker that reports filled. */
    public static boolean wasFilled(LongFunction<?> getFilledColumnsBitmask, long pos) {
        // A lookup that fails counts as not filled.
        try {
            Object mask = getFilledColumnsBitmask.apply(pos);
            // Any other result, including null or a marker reporting false, counts as not filled.
            return mask instanceof DhAncestorFill.Filled f && f.mc3$filled();
        } catch (RuntimeException alreadyFinalized) {
            return false;
        }
    }

    /** A delay of zero turns the delayed route off. */
    public static boolean shouldDelay(long delayNanos) {
        return delayNanos > 0;
    }

    /** Due times keyed by section position; a re-mark keeps the earlier deadline. */
    private final Map<Long, Long> dueByPosition = new ConcurrentHashMap<>();

    public void neighbour(long sectionPos, long nowNanos, long delayNanos) {
        // Deadlines are compared by subtraction, as System.nanoTime values must be, so the earlier
        // one is kept even when the long wraps. Example: existing 5000 and new 7000 gives 5000 -
        // 7000 < 0, so 5000 stays.
        dueByPosition.merge(sectionPos, nowNanos + delayNanos, (first, newer) -> first - newer < 0 ? first : newer);
    }

    /**
     * Feed every due position to {@code out} and remove it. {@code holdBack} leaves a due position pending
     * (still in the map) for a later pass instead of emitting it.
     */
    public void drainDue(long nowNanos, LongPredicate holdBack, LongConsumer out) {
        long t = 0L;
        int pending = 0;
        // Timing and the pending count are gathered only when stats are enabled; the finally block
        // reports them even if out throws.
        if (DhSlabStats.ENABLED) {
            t = System.nanoTime();
            pending = dueByPosition.size();
        }
        try {
            // ConcurrentHashMap.forEach tolerates removals during the traversal, so due entries
            // are removed while iterating.
            dueByPosition.forEach((position, due) -> {
                // Example: now 1000 and due 1500 gives -500, so the position is skipped on this
                // pass.
                if (nowNanos - due < 0) {
                    return; // not due yet
                }
                if (holdBack.test(position)) {
                    return; // held for a later pass
                }
                // Only the mapping seen here is removed; a re-mark made meanwhile stays for a later pass.
                if (dueByPosition.remove(position, due)) {
                    out.accept(position);
                }
            });
        } finally {
            if (DhSlabStats.ENABLED) {
                DhSlabStats.neighbourDrained(pending, t);
            }
        }
    }
}
