/*
 * Pins a worldgen worker to the CPUs named by the environment variable MC3_WORKER_AFFINITY, or else
 * by the config's worldgenWorkerAffinity, a list such as "0-3,6". Empty means no pinning. Pinning
 * uses Linux sched_setaffinity on the calling thread; a failure is logged once and the task still
 * runs.
 */
package dev.mc3;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicBoolean;

final class WorldgenWorkerAffinity {
	private static final AtomicBoolean WARNED = new AtomicBoolean();

	private WorldgenWorkerAffinity() {}

	/** The task, run after the running thread is pinned to the configured CPUs. */
	static Runnable pinned(Runnable task) {
		return () -> {
			String env = System.getenv("MC3_WORKER_AFFINITY");
			pin(env != null && !env.isBlank() ? env : Mc3Config.get().worldgenWorkerAffinity);
			task.run();
		};
	}

	/** CPUs of a list like "0-3,6"; blank gives none. */
	static BitSet parse(String list) {
		BitSet cpus = new BitSet();
		if (list == null) return cpus;
		for (String part : list.split(",")) {
			if (part.isBlank()) continue;
			String[] range = part.trim().split("-", 2);
			int from = Integer.parseInt(range[0].trim());
			cpus.set(from, (range.length == 2 ? Integer.parseInt(range[1].trim()) : from) + 1);
		}
		return cpus;
	}

	private static void pin(String list) {
		try {
			long[] mask = parse(list).toLongArray();
			if (mask.length > 0 && LibC.INSTANCE.sched_setaffinity(0, mask.length * Long.BYTES, mask) != 0)
				throw new IllegalStateException("sched_setaffinity failed, errno " + Native.getLastError());
		} catch (LinkageError | RuntimeException failure) {
			if (WARNED.compareAndSet(false, true))
				Mc3.LOGGER.warn("Worldgen worker affinity {} not applied: {}", list, failure.toString());
		}
	}

	private interface LibC extends Library {
		LibC INSTANCE = Native.load("c", LibC.class);

		int sched_setaffinity(int pid, long size, long[] mask);
	}
}
