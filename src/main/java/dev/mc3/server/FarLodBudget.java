/*
 * How much far-LOD work a tick may do. workers sizes the pool. sendAllowance caps the sends by the
 * configured rate, the tick's remaining cube budget and what is queued, and quarters it while ticks
 * run long. startAllowance keeps about two columns per worker in flight, scaled by the start ramp,
 * narrowed while near work is pending, halved under CPU pressure or long ticks, and stopped while
 * sends back up or the old generation is nearly full.
 */
package dev.mc3.server;

import dev.mc3.LinuxCpuPressure;

final class FarLodBudget {
	/** The share of the workers far work keeps while near work is pending. */
	static final double NEAR_BUSY_WORKER_SHARE = 0.5;
	/** A tick longer than this counts as long (the 20 tick/s budget). */
	static final long LONG_TICK_NANOS = 50_000_000L;
	/** Ticks over which far work ramps up after a start or teleport. */
	static final long RAMP_TICKS = 200;
	/** Queued sends per worker beyond which no new columns start. */
	static final int SEND_BACKLOG_PER_WORKER = 64;
	/** Old-generation fill beyond which no new columns start. */
	static final double HEAP_LIMIT = 0.85;
	/** CPU stall share beyond which starts are halved. */
	static final double CPU_PRESSURE_LIMIT = 0.25;

	private FarLodBudget() {}

	static int workers(int configured, int processors) {
		return configured > 0 ? configured : Math.max(1, processors / 4);
	}

	static int sendAllowance(int sendsPerTick, int remainingBudget, long tickNanos, int pending) {
		int allowance = Math.max(0, Math.min(sendsPerTick, remainingBudget));
		if (tickNanos > LONG_TICK_NANOS && allowance > 0) {
			allowance = Math.max(1, allowance / 4);
		}
		return Math.min(allowance, pending);
	}

	/** From one ramp step at the first tick up to 1 after RAMP_TICKS. */
	static double rampFraction(long ticksSinceStart) {
		return Math.clamp((ticksSinceStart + 1) / (double) RAMP_TICKS, 0.0, 1.0);
	}

	static int nearBusyWidth(int workers, double rampFraction, double share) {
		return Math.max(1, (int) Math.floor(workers * rampFraction * share));
	}

	static int startAllowance(int workers, int inFlight, int pendingSends, boolean nearPending, long tickNanos,
			double oldGenFraction, double rampFraction) {
		if (oldGenFraction > HEAP_LIMIT || pendingSends > workers * SEND_BACKLOG_PER_WORKER) {
			return 0;
		}
		int width = nearPending ? nearBusyWidth(workers, rampFraction, NEAR_BUSY_WORKER_SHARE)
				: Math.max(1, (int) Math.round(workers * rampFraction));
		if (tickNanos > LONG_TICK_NANOS || LinuxCpuPressure.recent(System.nanoTime()) > CPU_PRESSURE_LIMIT) {
			width = Math.max(1, width / 2);
		}
		return Math.max(0, 2 * width - inFlight);
	}
}
