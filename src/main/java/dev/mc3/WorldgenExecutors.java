/*
 * Builds thread pools for worldgen work and computes their sizes from the processor count, JVM
 * system properties and, for the background pool, Mc3Config. Every executor gets its threads from
 * workerFactory(). That factory names the threads, makes them daemons and sets their priority. It
 * also wraps each runnable through LinuxThreadNice, and optionally through WorldgenWorkerAffinity.
 * Pool sizes are computed separately, and callers pass them in as poolSize.
 */
package dev.mc3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factories and pool sizes for MC3's worldgen executors.
 */
public final class WorldgenExecutors {

	/** Thread priority for background worldgen workers. */
	public static final int BACKGROUND_PRIORITY = 1;

	/** Default thread priority for near-field worldgen workers. */
	static final int NEAR_FIELD_DEFAULT_PRIORITY = 5;
	static final String WORKERS_PROPERTY = "mc3.worldgen.backgroundWorkers";
	static final String PREFETCH_THREADS_PROPERTY = "mc3.terrainPrefetchThreads";

	/**
	 * Near-field priority; {@code -Dmc3.worldgen.nearPriority=<1..10>} overrides the default.
	 * Read on each call, not cached.
	 */
	public static int nearFieldPriority() {
		// Integer.getInteger returns the default for a missing or non-integer property. The clamp
		// keeps the result within Thread's 1..10 priority range, so 15 becomes 10.
		return Math.clamp(Integer.getInteger("mc3.worldgen.nearPriority", NEAR_FIELD_DEFAULT_PRIORITY), 1, 10);
	}
	/** Thread priority for urgent worldgen workers. */
	public static final int URGENT_PRIORITY = 5;


	private WorldgenExecutors() {
	}

	/**
	 * Fixed-size executor without CPU pinning.
	 */
	public static ExecutorService fixedExecutor(String workerPrefix, int priority, int poolSize) {
		return fixedExecutor(workerPrefix, priority, poolSize, false);
	}


	/**
	 * Fixed-size, prestarted executor whose numbered daemon workers run at {@code priority},
	 * optionally pinned to CPUs.
	 */
	public static ExecutorService fixedExecutor(String workerPrefix, int priority, int poolSize, boolean pinWorkerAffinity) {
		return LinuxThreadNice.prestart(Executors.newFixedThreadPool(poolSize, workerFactory(workerPrefix, true, priority, pinWorkerAffinity)));
	}

	/** Daemon worker threads at {@code priority}, optionally numbered and pinned to CPUs. */
	public static ThreadFactory workerFactory(String namePrefix, boolean numbered, int priority, boolean pinWorkerAffinity) {
		// Each factory has its own counter, so every pool numbers its workers from 1, such as
		// prefix1 and prefix2. Unnumbered threads all share the bare prefix.
		AtomicInteger sequence = new AtomicInteger();
		return runnable -> {
			// Affinity pinning wraps the task first, and the LinuxThreadNice wrapper goes around
			// that result.
			Thread thread = new Thread(LinuxThreadNice.wrap(pinWorkerAffinity ? WorldgenWorkerAffinity.pinned(runnable) : runnable), numbered ? namePrefix + sequence.incrementAndGet() : namePrefix);
			// Daemon threads do not keep the JVM alive at shutdown.
			thread.setDaemon(true);
			thread.setPriority(priority);
			return thread;
		};
	}

	/**
	 * Fixed-size executor whose backlog drains in the tasks' natural order (a priority queue).
	 * Same worker model as {@link #fixedExecutor}; prestarted, daemon workers at {@code priority}.
	 */
	public static ExecutorService priorityFixedExecutor(String workerPrefix, int priority, int poolSize) {
		// Core and maximum sizes are equal, so the pool never grows past poolSize and the zero
		// keep-alive never applies. PriorityBlockingQueue orders waiting tasks by their natural
		// ordering, so queued tasks must be mutually Comparable.
		return LinuxThreadNice.prestart(new java.util.concurrent.ThreadPoolExecutor(poolSize, poolSize, 0L, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.PriorityBlockingQueue<>(), workerFactory(workerPrefix, true, priority, false)));
	}

	/**
	 * The host's processor count, or {@code -Dmc3.worldgenParallelism=N} clamped to [1, 256];
	 * a malformed value falls back to the processor count.
	 */
	public static int worldgenParallelism() {
		int fromHost = Runtime.getRuntime().availableProcessors();
		String override = System.getProperty("mc3.worldgenParallelism");
		if (override != null) {
			try {
				// 0 becomes 1 and 1000 becomes 256. A malformed value falls through to the host's
				// processor count.
				return Math.clamp(Integer.parseInt(override.trim()), 1, 256);
			} catch (NumberFormatException ignored) {
			}
		}
		return fromHost;
	}

	/**
	 * Background worldgen pool size: {@code 2P+8} by default. {@code -Dmc3.worldgen.backgroundWorkers=N}
	 * wins, then a positive config {@code worldgenBackgroundWorkers}; both are clamped to [1, 2P+8].
	 */
	public static int backgroundPoolSize(int availableProcessors) {
		// With 8 processors this is 24, and a property of 100 is also cut to 24. A malformed
		// property falls through to the config value, so a config value of 4 gives 4.
		int legacy = availableProcessors * 2 + 8;
		String override = System.getProperty(WORKERS_PROPERTY);
		if (override != null) {
			try {
				return Math.clamp(Integer.parseInt(override.trim()), 1, legacy);
			} catch (NumberFormatException ignored) {
			}
		}
		int configured = Mc3Config.get().worldgenBackgroundWorkers;
		if (configured > 0) return Math.clamp(configured, 1, legacy);
		return legacy; // 0 keeps the default
	}

	/**
	 * Terrain prefetch pool size: half the processors within [2, 8], or
	 * {@code -Dmc3.terrainPrefetchThreads=N} clamped to [0, 64].
	 */
	public static int terrainPrefetchPoolSize(int availableProcessors) {
		String override = System.getProperty(PREFETCH_THREADS_PROPERTY);
		if (override != null) {
			try {
				return Math.clamp(Integer.parseInt(override.trim()), 0, 64);
			} catch (NumberFormatException ignored) {
			}
		}
		// 2 processors give 2 (raised from 1), 12 give 6 and 32 give 8. Only the property can
		// choose 0 threads.
		return Math.clamp(availableProcessors / 2, 2, 8);
	}

	/** Fixed urgent pool size. */
	public static int urgentPoolSize() {
		return 4;
	}
}
