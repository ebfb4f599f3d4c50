/*
 * Watches each player's backlog of waiting near cubes for sudden rises and tells a level to hold
 * its far work back while such a burst is live. playerTick feeds the static per-player states once
 * per tick and prunes long-silent ones. active(level) counts players with a live burst and then
 * charges or refills that level's allowance. When some players on the level are not in a burst, a
 * level that has used up its allowance stops holding until the allowance is full again.
 */
package dev.mc3.server;

import dev.mc3.Mc3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Detects near-terrain bursts: a player's backlog of waiting near cubes that
 * rose by at least a quarter of the player's window since the previous
 * observation. While a burst is live, {@link #active(ServerLevel)} tells the
 * level to hold far work back, limited by a per-level allowance while other
 * players share the level.
 */
public final class NearTerrainBurst {
    /** Safety cap per burst ({@code -Dmc3.nearBurstSeconds}, 10-600 s, default 120). */
    static final long MAX_NANOS = TimeUnit.SECONDS.toNanos(Math.max(10,
            Math.min(600, Long.getLong("mc3.nearBurstSeconds", 120))));
    /** Per-level allowance a burst may hold bystanders back for before the level rests. */
    static final long LEVEL_NANOS = TimeUnit.SECONDS.toNanos(60);
    /** A burst counts as active only if observed this recently. */
    static final long STALE_NANOS = TimeUnit.SECONDS.toNanos(2);
    /** A burst starts once the backlog rose by at least a 1/JUMP_DIVISOR of the window. */
    static final int JUMP_DIVISOR = 4;
    /** Maximum tick gap for observations to count as continuous. */
    static final long STALE_TICKS = 40;
    /** States unheard from this long are dropped. */
    static final long FORGET_NANOS = TimeUnit.MINUTES.toNanos(5);

    /**
     * Shared per-player states keyed by UUID, pruned at most once per FORGET_NANOS inside
     * playerTick.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static long lastForgetNanos;
    /**
     * Weak keys let a level's hold disappear once nothing else references the level.
     */
    private static final Map<ServerLevel, LevelHold> LEVELS = new WeakHashMap<>();

    private NearTerrainBurst() {}

    /** Rising-backlog detector + burst state for one player. */
    static final class State {
        private boolean running;
        private long startNanos;
        private long lastNanos;
        /** Backlog at the previous observation. */
        private int lastWaiting;
        /** False until the first observation. */
        private boolean reported;
        /** Source/tick of the previous observation; a gap breaks continuity. */
        private int lastServer;
        private long lastTick;

        Change update(int waiting, int windowCubes, long nowNanos) {
            return update(waiting, windowCubes, nowNanos, true);
        }

        Change update(int waiting, int windowCubes, long nowNanos, boolean continues) {
            // The previous backlog is a baseline only for continuous observation.
            int rise = waiting - (reported && continues ? lastWaiting : 0);
            reported = true;
            lastWaiting = waiting;
            lastNanos = nowNanos;
            if (waiting <= 0) {
                // Drained: the burst is over; starting again needs a fresh rise.
                boolean was = running;
                running = false;
                return was ? Change.COMPLETE : Change.NONE;
            }
            if (running) {
                // A burst lasting the safety cap ends as timed out, and a new one needs a fresh
                // rise.
                if (nowNanos - startNanos >= MAX_NANOS) {
                    running = false;
                    return Change.TIMED_OUT;
                }
                return Change.NONE;
            }
            // Example: with a window of 75 cubes, a rise of 19 starts a burst (76 ≥ 75) and a rise
            // of 18 does not. An empty window never starts one.
            if (windowCubes > 0 && JUMP_DIVISOR * (long) rise >= windowCubes) {
                running = true;
                startNanos = nowNanos;
                return Change.STARTED;
            }
            return Change.NONE;
        }

        /** Whether this player has a live burst at {@code nowNanos}. */
        boolean active(long nowNanos) {
            // Staleness uses the time of the last observation, so a player who stops being
            // observed stops counting after 2 seconds.
            return running && nowNanos - lastNanos <= STALE_NANOS
                    && nowNanos - startNanos < MAX_NANOS;
        }

        long startNanos() {
            return startNanos;
        }

        /**
         * Records this observation as it checks, so the next call compares against this one. A
         * tick going backwards or a different server identity breaks continuity.
         */
        boolean continues(int server, long tick) {
            boolean follows = reported && server == lastServer
                    && tick - lastTick >= 0 && tick - lastTick <= STALE_TICKS;
            lastServer = server;
            lastTick = tick;
            return follows;
        }

        /** Whether this state has gone unobserved long enough to be dropped. */
        boolean forgotten(long nowNanos) {
            return nowNanos - lastNanos > FORGET_NANOS;
        }
    }

    /**
     * A level's allowance, starting at {@link #LEVEL_NANOS}: it drains while a
     * burst holds bystanders back and refills otherwise. Once exhausted the
     * level rests (bursts no longer hold bystanders) until it is full again.
     */
    static final class LevelHold {
        private long allowanceNanos = LEVEL_NANOS;
        private long lastNanos;
        private boolean asked;
        private boolean lastHeld;
        private boolean lastCharged;
        private boolean resting;

        boolean held(boolean anyBurst, boolean bystanders, long nowNanos) {
            // The first call charges nothing. Later calls use the time since the previous call,
            // never less than zero.
            long elapsed = asked ? Math.max(0, nowNanos - lastNanos) : 0;
            asked = true;
            lastNanos = nowNanos;
            boolean answered = elapsed <= STALE_NANOS;
            // Time is charged only while bystanders were held and the gap between calls was short.
            // A long gap is treated as idle and refills the allowance instead.
            if (lastCharged && answered) {
                allowanceNanos -= elapsed;
            } else if (!lastHeld || !answered) {
                allowanceNanos = Math.min(LEVEL_NANOS, allowanceNanos + elapsed);
            }
            // Hysteresis: once exhausted, resume only at the full allowance.
            if (allowanceNanos <= 0) {
                allowanceNanos = 0;
                resting = true;
            } else if (resting && allowanceNanos >= LEVEL_NANOS) {
                resting = false;
            }
            lastHeld = anyBurst && (!bystanders || !resting);
            // Only holding bystanders back is charged against the allowance.
            lastCharged = lastHeld && bystanders;
            return lastHeld;
        }
    }

    /** Burst lifecycle events for diagnostics and tests. */
    enum Change {
        NONE,
        STARTED,
        COMPLETE,
        TIMED_OUT
    }

    /**
     * Near cubes in the player's window ((2h+1)^2 * (2v+1)), capped at
     * {@link Integer#MAX_VALUE}; 0 for negative radii.
     */
    static int windowCubes(int horizontalRadius, int verticalRadius) {
        if (horizontalRadius < 0 || verticalRadius < 0) {
            return 0; // nothing to detect against
        }
        long side = 2L * horizontalRadius + 1;
        // Example: h=2 and v=1 give 5·5·3 = 75. The long arithmetic caps huge radii at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, side * side * (2L * verticalRadius + 1));
    }

    /** Per-tick observation of a player's near backlog. */
    static void playerTick(ServerPlayer player, int waiting, CubeTrackingView view,
            MinecraftServer server) {
        playerTick(player, waiting, view, System.nanoTime(),
                System.identityHashCode(server), server.getTickCount());
    }

    static void playerTick(ServerPlayer player, int waiting, CubeTrackingView view,
            long nowNanos, int server, long tick) {
        // Pruning runs at most once per FORGET_NANOS, whoever happens to be ticking.
        if (nowNanos - lastForgetNanos > FORGET_NANOS) {
            lastForgetNanos = nowNanos;
            STATES.values().removeIf(old -> old.forgotten(nowNanos));
        }
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        // Read before the update so the log can report how long the burst that just ended had run.
        long startNanos = state.startNanos();
        Change change = state.update(waiting,
                windowCubes(view.horizontalRadius(), view.verticalRadius()), nowNanos,
                state.continues(server, tick));
        if (change != Change.NONE && Mc3.LOGGER.isDebugEnabled()) {
            Mc3.LOGGER.debug("Near window of {}: {} ({} cubes waiting, {} ms since the start)",
                    player.getScoreboardName(), change, waiting,
                    change == Change.STARTED ? 0 : TimeUnit.NANOSECONDS.toMillis(nowNanos - startNanos));
        }
    }

    /**
     * Whether far work on {@code level} should be held for a live near burst.
     * Each call updates the level's allowance.
     */
    public static boolean active(ServerLevel level) {
        return active(level, System.nanoTime());
    }

    static boolean active(ServerLevel level, long nowNanos) {
        // Fast path: no player has been observed.
        if (STATES.isEmpty()) {
            return false;
        }
        int players = 0;
        int inBurst = 0;
        for (ServerPlayer player : level.players()) {
            players++;
            State state = STATES.get(player.getUUID());
            if (state != null && state.active(nowNanos)) {
                inBurst++;
            }
        }
        // A level without a hold yet needs none while no burst is live.
        if (inBurst == 0 && !LEVELS.containsKey(level)) {
            return false;
        }
        // Players on the level without a live burst count as bystanders. If every player is in a
        // burst, the hold is never charged.
        return LEVELS.computeIfAbsent(level, ignored -> new LevelHold())
                .held(inBurst > 0, inBurst < players, nowNanos);
    }
}
