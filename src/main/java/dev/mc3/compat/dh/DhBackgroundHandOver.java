/*
 * Counts running background rebuilds in one shared atomic counter that begin and end adjust.
 * Parent updates count as paused while that count is positive and the hand-over switch is on; the
 * switch is read once, at class load.
 */
package dev.mc3.compat.dh;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Pauses DH parent updates while background render-data rebuilds are running. On by default;
 * {@code -Dmc3.dhBackgroundHandOver=off} turns it off.
 */
public final class DhBackgroundHandOver {

    static final boolean BATCH_HAND_OVER = batchHandOver(System.getProperty("mc3.dhBackgroundHandOver"));

    // Package-visible so the parsing is testable.
    static boolean batchHandOver(@Nullable String flag) {
        // Unset means on. Only "off", ignoring case and surrounding whitespace, turns it off, so "
        // OFF " disables the hand-over and "no" does not.
        return flag == null || !"off".equalsIgnoreCase(flag.trim());
    }

    /** Background rebuilds currently in progress. */
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private DhBackgroundHandOver() {
    }

    /**
     * Each begin must be paired with an end, because the counter stays above zero and keeps parent
     * updates paused until it drops back.
     */
    static void begin() {
        ACTIVE.incrementAndGet();
    }

    static void end() {
        ACTIVE.decrementAndGet();
    }

    /**
     * True while parent updates should be skipped: only when the lever is on AND a background
     * rebuild is running.
     */
    public static boolean parentUpdatesPaused() {
        return parentUpdatesPaused(BATCH_HAND_OVER, ACTIVE.get());
    }

    static boolean parentUpdatesPaused(boolean enabled, int active) {
        return enabled && active > 0;
    }
}
