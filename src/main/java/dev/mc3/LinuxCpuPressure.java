/*
 * Turns the growth of the cumulative "some" stall counter in the Linux CPU pressure file into a
 * share between 0 and 1 over caller-supplied nanosecond time. recent and mark share one static
 * baseline, a stall total and its timestamp, under the class lock. mark re-anchors the baseline
 * and clears the share. recent computes a new share only once a second has passed since the
 * baseline, then moves the baseline to that reading. A failed read or parse latches the class
 * unavailable for good, after which recent always returns 0 and mark does nothing.
 */
package dev.mc3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Recent CPU pressure (PSI) on Linux, as the share of time some task was stalled
 * waiting for a CPU since the last baseline. Reads 0 where {@code /proc/pressure/cpu}
 * is missing or unreadable.
 */
public final class LinuxCpuPressure {
    private static final Path FILE = Path.of("/proc/pressure/cpu");
    /** Pressure baseline lifetime: a new share is taken only once this much time has passed. */
    static final long SAMPLE_NANOS = TimeUnit.SECONDS.toNanos(1);
    /** A baseline older than this is dropped rather than trusted. */
    static final long STALE_NANOS = TimeUnit.SECONDS.toNanos(5);

    /**
     * Latched by the first failed read or parse in either public method and never cleared.
     */
    private static boolean unavailable;
    private static long baseNanos;
    /** Cumulative {@code some.total}, µs; negative until the first baseline. */
    private static long baseStalledMicros = -1;
    /**
     * Cached result of the last completed sample, returned unchanged between samples.
     */
    private static double share;
    /** A baseline younger than this is kept by {@link #mark}. */
    static final long MARK_REUSE_NANOS = TimeUnit.MILLISECONDS.toNanos(100);

    private LinuxCpuPressure() {}

    /**
     * PSI share of the last completed sample; a new sample is taken only once a full
     * second has elapsed since the baseline.
     */
    public static synchronized double recent(long nowNanos) {
        if (unavailable) {
            return 0.0;
        }
        long stalled;
        // The first call always reads, because the baseline is negative until a reading succeeds.
        if (baseStalledMicros < 0 || nowNanos - baseNanos >= SAMPLE_NANOS) {
            try {
                stalled = parseStalledMicros(Files.readString(FILE));
            } catch (IOException | RuntimeException e) {
                stalled = -1;
            }
            if (stalled < 0) {
                unavailable = true;
                return 0.0;
            }
            // A baseline older than STALE_NANOS yields 0 rather than an average over a long gap,
            // for example 6 s after the last reading, but the baseline is still moved to this
            // reading. Otherwise the stall counter grew 250000 µs over 1e9 ns, which gives 0.25.
            share = baseStalledMicros >= 0 && nowNanos - baseNanos <= STALE_NANOS
                    ? share(stalled - baseStalledMicros, nowNanos - baseNanos) : 0.0;
            baseStalledMicros = stalled;
            baseNanos = nowNanos;
        }
        return share;
    }

    /**
     * Re-anchors the pressure baseline at {@code nowNanos} and resets the share, unless
     * a baseline younger than {@link #MARK_REUSE_NANOS} already exists.
     */
    public static synchronized void mark(long nowNanos) {
        if (unavailable) {
            return;
        }
        // The non-negative check keeps a nowNanos earlier than the baseline from counting as a
        // young baseline.
        if (baseStalledMicros >= 0 && nowNanos - baseNanos >= 0
                && nowNanos - baseNanos < MARK_REUSE_NANOS) {
            return;
        }
        // The share is cleared before reading, so a later recent call cannot return a share
        // measured against the old baseline.
        share = 0.0;
        long stalled;
        try {
            stalled = parseStalledMicros(Files.readString(FILE));
        } catch (IOException | RuntimeException e) {
            stalled = -1;
        }
        if (stalled < 0) {
            unavailable = true;
            return;
        }
        baseStalledMicros = stalled;
        baseNanos = nowNanos;
    }

    static double share(long stalledMicros, long elapsedNanos) {
        // Zero or negative elapsed time, and a counter that did not grow, both read as no
        // pressure.
        if (elapsedNanos <= 0 || stalledMicros <= 0) {
            return 0.0;
        }
        // Microseconds are scaled by 1000 to nanoseconds before dividing, and the result is capped
        // at 1.0.
        return Math.min(1.0, stalledMicros * 1000.0 / elapsedNanos);
    }

    /** Cumulative µs of the {@code some} line; negative on any miss. */
    static long parseStalledMicros(String content) {
        // Takes the first line starting with "some ", for example "some avg10=0.00 avg60=0.00
        // avg300=0.00 total=12345", which gives 12345. Everything after "total=" must parse as one
        // number.
        for (String line : content.split("\n")) {
            if (!line.startsWith("some ")) {
                continue;
            }
            int at = line.indexOf("total=");
            if (at < 0) {
                return -1;
            }
            try {
                return Long.parseLong(line.substring(at + 6).strip());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
}
