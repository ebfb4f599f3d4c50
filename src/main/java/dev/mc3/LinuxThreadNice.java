/*
 * Makes Linux threads nicer by how far their Java priority lies below that of the render or server
 * thread. It calls libc getpriority and setpriority through JNA on single thread ids. Two paths
 * apply this. applyToCurrentThread runs inside tasks passed through wrap and sets the calling
 * thread's own niceness. A daemon sweeper calls sweep about once a second; sweep lists
 * /proc/self/task, matches each comm name to a kernel-truncated Java thread name and lowers a
 * matching thread at most once per thread id. init must run first: it builds the starter executor,
 * which prestart and runUnniced use to create pool workers from an unniced thread, then starts a
 * hold and the sweeper. While held, neither path lowers anything. Failures switch the paths off
 * through AVAILABLE and sweepGaveUp.
 */
package dev.mc3;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Linux thread niceness by Java priority.
 *
 * <p>A thread runs as many nice steps above the game's process niceness as its Java
 * priority lies below that of the game's render or server thread. MC3's own workers
 * apply this to themselves when they start; a sweeper thread applies it by kernel name
 * to every thread of the process. {@code -Dmc3.linuxThreadNice=own} keeps it to MC3's
 * workers, {@code off} switches it off. Until the hold is released (terrain near a
 * player is complete, or 60 s of play), the sweep and the workers keep the process
 * priority.
 */
public final class LinuxThreadNice {
    /**
     * "off" disables everything and "own" limits the work to MC3's workers. Any other value, or
     * none, covers all threads.
     */
    static final String PROPERTY = "mc3.linuxThreadNice";
    /** Names of MC3's own helper threads. */
    static final String STARTER_NAME = "MC3 thread starter", SWEEPER_NAME = "MC3 thread order";

    /** Linux kernel names are capped at 16 bytes including the terminator. */
    private static final int KERNEL_NAME_BYTES = 15;

    /** Pause between sweeps. */
    private static final long SWEEP_MILLIS = 1000;
    /**
     * Each entry is a directory named by a thread id, and its comm file holds the kernel thread
     * name.
     */
    private static final Path TASKS = Path.of("/proc/self/task");

    /** Thread ids already placed, and how many sweeps found nothing to lower for each other id. */
    private static final Set<String> PLACED = new HashSet<>();
    private static final Map<String, Integer> IDLE = new HashMap<>();
    /** Number of comm files read by the most recent sweep. */
    static int lastSweepReads;
    /** Sweeps with nothing to lower after which a thread is only read again on slow passes. */
    static final int FRESH_PASSES = 3;
    /** Every this many sweeps, idle threads are read again. */
    static final int SLOW_PASS = 10;
    /**
     * Starts at 0, so the first sweep is a slow pass, as is every tenth after it (passes 0, 10, 20
     * and so on).
     */
    private static long sweepPass;
    /** Longest hold, counted from the first player tick. */
    static final int HOLD_SECONDS = 60;
    static final String RENDER_THREAD = "Render thread";
    static final String SERVER_THREAD = "Server thread";
    /** Consecutive failed sweeps before the sweep gives up. */
    private static final int SWEEP_FAILURES_ALLOWED = 5;
    /** Set by hold(): the game's threads keep the process priority meanwhile. */
    private static volatile boolean held;
    /**
     * Guards HELD_BUSY_PLAYERS, heldFirstPlayerNanos and every change of held; a read of held
     * without the lock is only a fast path.
     */
    private static final Object HOLD_LOCK = new Object();
    /** Players that reported busy terrain of their own during this hold. */
    private static final Set<Object> HELD_BUSY_PLAYERS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /** Time of the first player tick during this hold; 0 until then. */
    private static long heldFirstPlayerNanos;
    /** Consecutive failed sweeps. */
    private static int sweepFailures;
    /**
     * Once set, by five failed sweeps in a row or by init finding no task directory, it is never
     * cleared.
     */
    private static volatile boolean sweepGaveUp;
    /**
     * Read and written only inside the synchronized sweep.
     */
    private static boolean firstSweepLogged;
    private static final boolean LINUX =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    /** With PRIO_PROCESS, Linux applies get/setpriority to a single thread id. */
    private static final int PRIO_PROCESS = 0;
    /** Highest POSIX niceness. */
    private static final int MAX_NICE = 19;
    private static final long STARTER_WAIT_SECONDS = 10;
    /** Cleared for good once a nice call fails. */
    private static final AtomicBoolean AVAILABLE = new AtomicBoolean(true);
    /**
     * Lets only the first successful worker lowering log its summary line.
     */
    private static final AtomicBoolean FIRST_LOGGED = new AtomicBoolean();
    /** Single daemon thread at priority 10 that starts pool workers unniced. */
    private static volatile ExecutorService starter;

    private LinuxThreadNice() {}

    /** POSIX niceness step for a Java thread priority (1..10), relative to the maximum. */
    public static int niceFor(int javaPriority) {
        // With the maximum priority as the top, priority 7 gives a step of 3 and priority 10 gives
        // 0.
        return niceFor(javaPriority, 10);
    }

    /**
     * A Java priority runs as many steps nicer as it lies below {@code top}; a thread
     * at {@code top} or above reads 0.
     */
    static int niceFor(int javaPriority, int top) {
        // Both priorities are clamped to 1..10. With top 5, priority 3 gives 2, while priority 8
        // gives max(0, -3) = 0.
        top = Math.clamp(top, 1, 10);
        return Math.max(0, top - Math.clamp(javaPriority, 1, 10));
    }

    /**
     * Highest priority of the live render or server thread, else the Java maximum.
     */
    static int topPriority() {
        // 0 serves as "not found", because any live thread's priority is at least 1.
        int top = 0;
        for (Thread thread : javaThreads()) {
            String name = thread.getName();
            if (RENDER_THREAD.equals(name) || SERVER_THREAD.equals(name)) {
                top = Math.max(top, thread.getPriority());
            }
        }
        return top == 0 ? 10 : top;
    }

    private static Thread[] javaThreads() {
        // The thread group is walked up to its root so that enumerate covers every group.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // activeCount is only an estimate and enumerate drops threads that do not fit, so the
        // array gets twice that size and at least 64 slots.
        Thread[] threads = new Thread[Math.max(64, root.activeCount() * 2)];
        int count = root.enumerate(threads, true);
        Thread[] live = new Thread[count];
        int kept = 0;
        for (int i = 0; i < count; i++) {
            // Threads that died after enumeration are dropped, and only the filled part of the
            // array is returned.
            if (threads[i] != null && threads[i].isAlive()) {
                live[kept++] = threads[i];
            }
        }
        return Arrays.copyOf(live, kept);
    }

    /**
     * Target thread niceness: the process's current niceness plus the distance from the
     * thread's Java priority to the anchor, clamped at {@link #MAX_NICE}.
     */
    public static int targetNice(int processNice, int javaPriority) {
        return targetNice(processNice, javaPriority, 10);
    }

    static int targetNice(int processNice, int javaPriority, int anchor) {
        // For example, process nice 15, priority 1 and anchor 10 give 15 + 9 = 24, which is capped
        // at 19.
        return Math.min(MAX_NICE, processNice + niceFor(javaPriority, anchor));
    }

    static boolean active() {
        // False on any other OS, after any failed nice call, or when the property is "off".
        return LINUX && AVAILABLE.get()
                && !"off".equalsIgnoreCase(System.getProperty(PROPERTY));
    }

    public static boolean lowersWorkers() {
        return active();
    }

    public static boolean workersLowered() {
        // Workers count as lowered only once no hold is in place; held() may end an expired hold
        // as a side effect.
        return active() && !held();
    }

    /** Thread-order coverage: all threads by default, own = MC3's own threads only. */
    static boolean allThreads() {
        return active()
                && !"own".equalsIgnoreCase(System.getProperty(PROPERTY));
    }

    /**
     * Starts a hold: the sweep and MC3's workers keep the process priority until
     * {@link #release} runs. Only when all threads are covered and the sweep still works.
     */
    public static void hold() {
        // Under "own", or after the sweep gave up, no hold starts, and workers lower themselves
        // from their first task.
        if (allThreads() && !sweepGaveUp) {
            synchronized (HOLD_LOCK) {
                // Busy players and the first-tick time from an earlier hold are reset before held
                // is raised.
                HELD_BUSY_PLAYERS.clear();
                heldFirstPlayerNanos = 0;
                held = true;
            }
        }
    }

    /**
     * Per-player tick during a hold. The hold ends once a player that had busy terrain
     * of its own has none near it any more, or {@link #HOLD_SECONDS} after the first
     * player tick.
     */
    public static void playerTick(Object player, boolean ownBusy, boolean nearBusy) {
        // An unlocked read of the volatile flag skips the lock on every tick once no hold is in
        // place.
        if (held) {
            playerTick(player, ownBusy, nearBusy, System.nanoTime());
        }
    }

    static void playerTick(Object player, boolean busy, long nowNanos) {
        // One flag serves as both the own and the near busy state.
        playerTick(player, busy, busy, nowNanos);
    }

    static void playerTick(Object player, boolean ownBusy, boolean nearBusy, long nowNanos) {
        synchronized (HOLD_LOCK) {
            if (!held) {
                return;
            }
            if (heldFirstPlayerNanos == 0) {
                // 0 means "no tick yet", so a tick at time 0 is stored as 1.
                heldFirstPlayerNanos = nowNanos == 0 ? 1 : nowNanos;
            }
            // A player first has to report terrain of its own as busy. For example, own busy adds
            // it, then own clear with near busy keeps the hold, then both clear releases it.
            if (ownBusy) {
                HELD_BUSY_PLAYERS.add(player);
            } else if (!nearBusy && HELD_BUSY_PLAYERS.contains(player)) {
                release("the near terrain is complete");
                return;
            }
            // Reached on every tick that did not release the hold, so the time limit is checked on
            // each tick.
            releaseIfPlayedLongEnough(nowNanos);
        }
    }

    /** True while the sweep orders all threads and no hold is in place. */
    public static boolean orderApplied() {
        return allThreads() && !sweepGaveUp && !held();
    }

    static boolean held() {
        return held(System.nanoTime());
    }

    /** Whether a hold is in place, releasing it first if it has lasted long enough. */
    static boolean held(long nowNanos) {
        // The unlocked check avoids taking the lock when there is no hold.
        if (!held) {
            return false;
        }
        synchronized (HOLD_LOCK) {
            releaseIfPlayedLongEnough(nowNanos);
            return held;
        }
    }

    /**
     * Callers hold HOLD_LOCK. With the first tick at t, the hold ends on the first check at or
     * after t + 60 s.
     */
    private static void releaseIfPlayedLongEnough(long nowNanos) {
        if (held && heldFirstPlayerNanos != 0
                && nowNanos - heldFirstPlayerNanos >= TimeUnit.SECONDS.toNanos(HOLD_SECONDS)) {
            release(HOLD_SECONDS + " s of play");
        }
    }

    /**
     * heldFirstPlayerNanos is left as it is here; the next hold() resets it.
     */
    private static void release(String reason) {
        held = false;
        HELD_BUSY_PLAYERS.clear();
        warn("Linux: the game's threads take the order of their priorities now (" + reason + ")");
    }

    /** Linux truncates comm writes to its fixed thread-name buffer. */
    static String kernelName(String name) {
        // For example, "Render thread" has 13 bytes and is kept, while "MC3 thread starter" has 18
        // bytes and becomes "MC3 thread star".
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= KERNEL_NAME_BYTES) {
            return name;
        }
        int end = KERNEL_NAME_BYTES;
        // Walk back off a UTF-8 continuation byte so the cut lands on a character edge.
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) {
            end--;
        }
        // bytes[end] is the first byte cut off. If it continues a multi-byte character, the cut
        // moves back to that character's lead byte, which is also dropped.
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * One pass over the process's threads in /proc: each thread not yet placed is
     * matched by kernel name to a live Java thread and lowered to its target niceness
     * if it runs less nice. Threads with nothing to lower are read again only on slow
     * passes once they have been idle for {@link #FRESH_PASSES} sweeps. After
     * {@link #SWEEP_FAILURES_ALLOWED} failed passes in a row the sweep gives up.
     */
    static synchronized void sweep() {
        // held() can end an expired hold here, so the sweep may run in this same call.
        if (sweepGaveUp || !allThreads() || held()) {
            return;
        }
        try {
            boolean slowPass = sweepPass++ % SLOW_PASS == 0;
            // The Java thread table is built only when some thread actually needs a lookup; passes
            // that skip every thread never enumerate Java threads.
            Map<String, Integer> steps = null; // built on the first thread needing one
            int anchor = 0;
            int reads = 0, lowered = 0;
            // The niceness of the thread whose id equals the process id serves as the game's base,
            // and every target is counted from it.
            int floor = nice((int) ProcessHandle.current().pid());
            // Collects each listed id, so that PLACED and IDLE can drop exited threads after the
            // pass.
            Set<String> alive = new HashSet<>();
            try (DirectoryStream<Path> tasks = Files.newDirectoryStream(TASKS)) {
                for (Path entry : tasks) {
                    String tid = entry.getFileName().toString();
                    alive.add(tid);
                    // held is checked again for each entry, so a hold that starts mid-pass stops
                    // any further lowering.
                    if (PLACED.contains(tid) || held) {
                        continue;
                    }
                    Integer idleSeen = IDLE.get(tid);
                    // Threads idle for three passes are skipped except on slow passes, which
                    // bounds comm reads per pass.
                    if (idleSeen != null && idleSeen >= FRESH_PASSES && !slowPass) {
                        continue;
                    }
                    if (steps == null) {
                        steps = new HashMap<>();
                        anchor = steps(steps);
                    }
                    Integer want;
                    try {
                        reads++;
                        // strip removes the newline at the end of comm. A name that no Java thread
                        // maps to gives null.
                        want = steps.get(Files.readString(entry.resolve("comm")).strip());
                    } catch (IOException vanished) {
                        continue; // the thread exited between listing and reading
                    }
                    if (want == null || want == 0) {
                        // The count rises by one per idle pass and is capped at FRESH_PASSES, for
                        // example 1, 2, 3, 3.
                        IDLE.merge(tid, 1, (seen, one) -> Math.min(FRESH_PASSES, seen + 1));
                        continue;
                    }
                    int tidId = Integer.parseInt(tid);
                    // The per-thread step is added to the process base, so base 5 and step 4 give
                    // nice 9, capped at 19.
                    int target = Math.min(MAX_NICE, floor + want);
                    try {
                        // Only ever lower a thread; one already at or past the target stays.
                        if (nice(tidId) < target) {
                            // A failed set on a thread whose directory still exists falls through
                            // and is marked placed as well. Only a vanished directory skips
                            // placing.
                            if (LibC.INSTANCE.setpriority(PRIO_PROCESS, tidId, target) == 0) {
                                lowered++;
                            } else if (!Files.exists(entry)) {
                                continue;
                            }
                        }
                    } catch (IllegalStateException vanished) {
                        continue; // exited under the handle: not placed
                    }
                    // A placed id is never read again while it stays listed in /proc.
                    PLACED.add(tid);
                    IDLE.remove(tid);
                }
            }
            // Ids of exited threads are pruned, so a reused id is treated as a new thread.
            PLACED.retainAll(alive);
            IDLE.keySet().retainAll(alive);
            lastSweepReads = reads;
            // Only a pass that ran to the end resets the failure count.
            sweepFailures = 0;
            if (!firstSweepLogged && lowered > 0) {
                firstSweepLogged = true;
                warn("Linux: thread order applied, " + lowered + " threads made nicer than the game "
                        + "(render or server thread at priority " + anchor + ", game nice " + floor
                        + "); -D" + PROPERTY + "=own keeps to MC3's workers, off to none");
            }
        } catch (Throwable failure) {
            // Any throwable counts as a failure, and five in a row stop the sweep for good.
            if (++sweepFailures >= SWEEP_FAILURES_ALLOWED) {
                sweepGaveUp = true;
                warn("Linux thread order unavailable, threads of the game and of other mods keep "
                        + "the process priority: " + failure);
            }
        }
    }

    /**
     * Fills {@code steps} with the nice step of every live Java thread by kernel name
     * (the smallest where names collide), the render and server threads at 0, and
     * returns the anchor priority used.
     */
    private static int steps(Map<String, Integer> steps) {
        Thread[] live = javaThreads();
        int anchor = 0;
        for (Thread thread : live) {
            String name = thread.getName();
            if (RENDER_THREAD.equals(name) || SERVER_THREAD.equals(name)) {
                anchor = Math.max(anchor, thread.getPriority());
            }
        }
        // With no render or server thread present, the maximum priority is the anchor.
        if (anchor == 0) {
            anchor = 10;
        }
        for (Thread thread : live) {
            // Where names collide after truncation, the smallest step wins. For example,
            // priorities 3 and 7 under anchor 10 give steps 7 and 3, so 3 is kept.
            steps.merge(kernelName(thread.getName()), niceFor(thread.getPriority(), anchor), Math::min);
        }
        // The render and server threads are pinned to step 0 even when one of them runs below the
        // other's priority.
        steps.put(kernelName(RENDER_THREAD), 0);
        steps.put(kernelName(SERVER_THREAD), 0);
        return anchor;
    }

    /** Daemon thread at the lowest Java priority that sweeps once per {@link #SWEEP_MILLIS}. */
    private static void startSweeper() {
        Thread sweeper = new Thread(() -> {
            // The loop ends when a nice call fails anywhere or when the thread is interrupted.
            while (AVAILABLE.get()) {
                sweep();
                try {
                    Thread.sleep(SWEEP_MILLIS);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, SWEEPER_NAME);
        sweeper.setDaemon(true);
        sweeper.setPriority(Thread.MIN_PRIORITY);
        sweeper.start();
    }

    /** Creates the starter thread, starts the hold and the sweeper; runs once. */
    public static void init() {
        // Unlocked check first, then a second check under the class lock, so concurrent calls
        // build only one starter.
        if (!active() || starter != null) {
            return;
        }
        synchronized (LinuxThreadNice.class) {
            if (starter != null) {
                return;
            }
            // A single daemon thread with an unbounded queue. At priority 10 its step is 0 under
            // any anchor, so the sweep never lowers it.
            ThreadPoolExecutor created = new ThreadPoolExecutor(
                    1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                    runnable -> {
                        Thread thread = new Thread(runnable, STARTER_NAME);
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MAX_PRIORITY);
                        return thread;
                    });
            // The thread is created now, from init's caller, before any hold ends and any niceness
            // is applied.
            created.prestartAllCoreThreads();
            starter = created;
            // Without the task directory only the worker path remains. hold() then finds
            // sweepGaveUp set and starts no hold.
            if (!Files.isDirectory(TASKS)) {
                sweepGaveUp = true;
                warn("Linux thread order unavailable (no " + TASKS + "): MC3's workers take their"
                        + " values when they start, threads of the game and of other mods keep"
                        + " the process priority");
            }
            hold();
            startSweeper();
        }
    }

    /**
     * Starts the pool's core threads from the unniced starter and keeps them from timing
     * out, so workers are not spawned later from a nicer thread.
     */
    public static <T extends ExecutorService> T prestart(T pool) {
        // Only ThreadPoolExecutor pools are prestarted; any other pool is returned unchanged.
        if (active() && pool instanceof ThreadPoolExecutor threads) {
            runUnniced(() -> {
                // Core threads that never time out are never recreated later, so they do not
                // inherit the niceness of whichever thread would spawn them.
                threads.allowCoreThreadTimeOut(false);
                threads.prestartAllCoreThreads();
            });
        }
        return pool;
    }

    /**
     * Runs the task on the starter thread and waits up to {@link #STARTER_WAIT_SECONDS};
     * runs it directly when there is no starter or the caller is the starter. Failures
     * and overruns are logged and the caller goes on; an interrupt during the wait is
     * restored afterwards.
     */
    static void runUnniced(Runnable task) {
        ExecutorService unniced = starter;
        // A task submitted from the starter thread itself would wait on its own single worker
        // until the timeout, so it runs directly.
        if (unniced == null || STARTER_NAME.equals(Thread.currentThread().getName())) {
            task.run();
            return;
        }
        Future<?> done = unniced.submit(task);
        boolean interrupted = false;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(STARTER_WAIT_SECONDS);
        while (true) {
            try {
                // The wait is kept at 1 ns or more. Once the deadline has passed, the next wait
                // times out and ends the loop.
                done.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                break;
            } catch (InterruptedException e) {
                // An interrupt does not cut the wait short; it is restored only after the loop
                // ends.
                interrupted = true; // keep waiting until the deadline
            } catch (ExecutionException e) {
                warn("MC3 could not start a pool's workers ahead of use: " + e.getCause());
                break;
            } catch (TimeoutException e) {
                warn("MC3's worker start took over " + STARTER_WAIT_SECONDS + " s; going on, the"
                        + " workers start late");
                break;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static Runnable wrap(Runnable task) {
        // Niceness is applied on the thread that runs the task, before the task itself runs.
        return () -> {
            applyToCurrentThread();
            task.run();
        };
    }

    /** Lowers the calling thread to its target niceness; disables itself on any failure. */
    public static void applyToCurrentThread() {
        try {
            Thread thread = Thread.currentThread();
            // Priority 10 threads and held phases are skipped. The actual target is then measured
            // against topPriority, not against 10.
            if (niceFor(thread.getPriority()) == 0 || !active() || held()) {
                return;
            }
            int floor = nice((int) ProcessHandle.current().pid());
            int target = targetNice(floor, thread.getPriority(), topPriority());
            // who 0 means the calling thread. A thread already at or past the target is left
            // alone, so niceness is only ever raised.
            if (nice(0) >= target) {
                return; // already at least as nice
            }
            if (LibC.INSTANCE.setpriority(PRIO_PROCESS, 0, target) != 0) {
                // The throw is caught below and turns the feature off process-wide.
                throw new IllegalStateException("setpriority failed, errno " + Native.getLastError());
            }
            if (FIRST_LOGGED.compareAndSet(false, true)) {
                Mc3.LOGGER.info("Linux: MC3 workers run nicer than the game by their distance "
                        + "to the render thread's priority (first: {} priority {}, game nice {} -> nice {}); "
                        + "-D{}=off switches it off", thread.getName(), thread.getPriority(), floor, target,
                        PROPERTY);
            }
        } catch (Throwable failure) {
            // Only the first failure clears AVAILABLE and logs; any later failure is silent.
            if (AVAILABLE.compareAndSet(true, false)) {
                warn("Linux thread nice values unavailable, MC3 workers keep the process priority: " + failure);
            }
        }
    }

    private static int nice(int who) {
        // getpriority may legitimately return -1, so errno tells a failure apart.
        Native.setLastError(0);
        int value = LibC.INSTANCE.getpriority(PRIO_PROCESS, who);
        // A result of -1 with errno still 0 is a genuine niceness of -1, since errno was cleared
        // just before the call.
        if (value == -1 && Native.getLastError() != 0) {
            throw new IllegalStateException("getpriority failed, errno " + Native.getLastError());
        }
        return value;
    }

    /** Logs a message, never throwing. */
    private static void warn(String message) {
        try {
            Mc3.LOGGER.info(message);
        } catch (Throwable logging) {
            // best-effort
        }
    }

    private interface LibC extends Library {
        /**
         * JNA binding to the C library, loaded when the interface is first used.
         */
        LibC INSTANCE = Native.load("c", LibC.class);

        int getpriority(int which, int who);

        int setpriority(int which, int who, int priority);
    }
}
