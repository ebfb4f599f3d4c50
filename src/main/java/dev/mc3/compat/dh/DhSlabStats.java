/*
 * Gathers diagnostics for the slab pipeline: per-slab render counters, pass timers indexed by the
 * T_ constants, and loader-thread counters held in atomics. The periodic debug log reads them
 * through timesAndReset and loaderAndReset, which zero what they read, so each log line covers the
 * interval since the one before. listBuilt, drew, sideSkyReloads, sideSkyOwnOnly,
 * neighbourReloadMerged, neighbourReloadFlushed and sourceUpdated check ENABLED themselves. time,
 * loaderBuilt and neighbourDrained count whenever they are called, so their callers have to check
 * ENABLED.
 */
package dev.mc3.compat.dh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Diagnostics for the multi-slab DH pipeline. Off unless {@code -Dmc3.dhSlabDebug=true}.
 * Counters are kept per slab.
 */
public final class DhSlabStats
{
	/**
	 * Read once when the class initializes; later changes to the property have no effect.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("mc3.dhSlabDebug");

	private DhSlabStats()
	{
	}

	// ---- render thread: list-build cost and draw cost ----

	public static final class Counters
	{
		public final AtomicLong listBuilds = new AtomicLong();
		public final AtomicLong listBuffersTotal = new AtomicLong();
		public volatile int lastListSize;
		/** Number of recorded draws of this slab. */
		public final AtomicLong draws = new AtomicLong();
		/** Containers drawn, summed over draws. */
		public final AtomicLong drawnContainers = new AtomicLong();
	}

	/**
	 * A concurrent map because render-thread recorders and the tick-thread reader share it.
	 */
	private static final Map<Integer, Counters> BY_SLAB = new ConcurrentHashMap<>();

	// ---- per-pass timers ----
	public static final int T_LISTS = 0;
	public static final int T_DRAW = 1;
	public static final int T_TICK = 2;
	/**
	 * Eight slots are allocated and indexes 0 to 2 are named.
	 */
	private static final int N_TIMERS = 8;
	public static final AtomicLongArray NANOS = new AtomicLongArray(N_TIMERS);
	public static final AtomicLongArray MAX_NANOS = new AtomicLongArray(N_TIMERS);

	/**
	 * Adds the elapsed nanoseconds to the running total and raises the maximum when this run is
	 * longer.
	 */
	public static void time(int which, long startNanos)
	{
		long d = System.nanoTime() - startNanos;
		NANOS.addAndGet(which, d);
		MAX_NANOS.accumulateAndGet(which, d, Math::max);
	}

	/** Drained next to loaderAndReset(), so both lines describe the same window. */
	public static String timesAndReset()
	{
		// Totals are reported in milliseconds and maxima in microseconds, with truncation. For
		// example, 12,345,678 ns becomes 12 ms and a 2,500,000 ns maximum becomes 2500 us.
		return "listsMs=" + (NANOS.getAndSet(T_LISTS, 0) / 1_000_000)
			+ " (max " + (MAX_NANOS.getAndSet(T_LISTS, 0) / 1_000) + "us)"
			+ " drawMs=" + (NANOS.getAndSet(T_DRAW, 0) / 1_000_000)
			+ " (max " + (MAX_NANOS.getAndSet(T_DRAW, 0) / 1_000) + "us)"
			+ " tickMs=" + (NANOS.getAndSet(T_TICK, 0) / 1_000_000)
			+ " (max " + (MAX_NANOS.getAndSet(T_TICK, 0) / 1_000) + "us)";
	}

	public static Counters of(int slab)
	{
		// Creates counters on first use, even when called from render with stats disabled.
		return BY_SLAB.computeIfAbsent(slab, k -> new Counters());
	}

	public static void listBuilt(int slab, int size)
	{
		if (!ENABLED) return;
		Counters c = of(slab);
		c.listBuilds.incrementAndGet();
		c.listBuffersTotal.addAndGet(size);
		c.lastListSize = size;
	}

	public static void drew(int slab, int containers)
	{
		if (!ENABLED) return;
		Counters c = of(slab);
		c.draws.incrementAndGet();
		c.drawnContainers.addAndGet(containers);
	}

	/**
	 * These counters are never reset, so the values are totals since they were created.
	 */
	public static String render(int slab)
	{
		Counters c = of(slab);
		return "lists=" + c.listBuilds.get() + " lastList=" + c.lastListSize + " draws=" + c.draws.get()
			+ " drawnContainers=" + c.drawnContainers.get();
	}

	static String formatDebugLine(int slab, int minY, int maxYExclusive, boolean enabled,
										  boolean loaded, long done, int queued, int uploaded)
	{
		return "[MC3] DH slab " + slab + " Y=" + minY + ".." + maxYExclusive
				+ " enabled=" + enabled
				+ " loaded=" + loaded
				+ " sections done=" + done + " queued=" + queued
				+ " uploaded=" + uploaded;
	}

	// ---- loader thread: generation and sync cost ----

	private static final int DETAIL_SLOTS = 8;
	/**
	 * Detail 6 maps to slot 0.
	 */
	private static final int FIRST_DETAIL = 6;
	private static final AtomicLong LOADER_BUILDS = new AtomicLong();
	private static final AtomicLong LOADER_BUILD_NANOS = new AtomicLong();
	private static final AtomicLong SIDE_SKY_RELOADS = new AtomicLong();
	private static final AtomicLong SIDE_SKY_OWN_ONLY = new AtomicLong();
	private static final AtomicLong NEIGHBOUR_RELOADS_MERGED = new AtomicLong();
	private static final AtomicLong NEIGHBOUR_RELOADS_FLUSHED = new AtomicLong();
	private static final AtomicLong NEIGHBOUR_WAITING = new AtomicLong();
	private static final AtomicLong NEIGHBOUR_DRAIN_NANOS = new AtomicLong();
	private static final AtomicLongArray UPDATES_BY_DETAIL = new AtomicLongArray(DETAIL_SLOTS);

	public static void loaderBuilt(long startNanos)
	{
		LOADER_BUILDS.incrementAndGet();
		LOADER_BUILD_NANOS.addAndGet(System.nanoTime() - startNanos);
	}

	public static void sideSkyReloads(int count)
	{
		if (ENABLED && count > 0) SIDE_SKY_RELOADS.addAndGet(count);
	}

	public static void sideSkyOwnOnly()
	{
		if (ENABLED) SIDE_SKY_OWN_ONLY.incrementAndGet();
	}

	public static void neighbourReloadMerged()
	{
		if (ENABLED) NEIGHBOUR_RELOADS_MERGED.incrementAndGet();
	}

	public static void neighbourReloadFlushed()
	{
		if (ENABLED) {
			NEIGHBOUR_RELOADS_FLUSHED.incrementAndGet();
		}
	}

	/** Tracks the largest waiting count and the total drain time. */
	public static void neighbourDrained(int waiting, long startNanos)
	{
		// Keeps the largest waiting count and adds up the time spent draining.
		NEIGHBOUR_WAITING.accumulateAndGet(waiting, Math::max);
		NEIGHBOUR_DRAIN_NANOS.addAndGet(System.nanoTime() - startNanos);
	}

	/** Counts source updates by detail level. */
	public static void sourceUpdated(int detail)
	{
		if (ENABLED) UPDATES_BY_DETAIL.incrementAndGet(detailSlot(detail));
	}

	static int detailSlot(int detail)
	{
		// Clamps into slots 0 to 7: detail 9 goes to slot 3, detail 2 to slot 0 and detail 20 to
		// slot 7.
		return Math.clamp(detail - FIRST_DETAIL, 0, UPDATES_BY_DETAIL.length() - 1);
	}

	public static String loaderAndReset()
	{
		StringBuilder updates = new StringBuilder();
		for (int i = 0; i < UPDATES_BY_DETAIL.length(); i++)
		{
			// Each slot is read and zeroed and written in slot order, separated by commas.
			updates.append(i == 0 ? "" : ",").append(UPDATES_BY_DETAIL.getAndSet(i, 0));
		}
		// Also drains the DhAncestorFill and DhParentRebuilds counters, so they cover the same
		// interval.
		return "builds=" + LOADER_BUILDS.getAndSet(0)
			+ " buildMs=" + (LOADER_BUILD_NANOS.getAndSet(0) / 1_000_000)
			+ " sideSkyReloads=" + SIDE_SKY_RELOADS.getAndSet(0)
			+ " sideSkyOwnOnly=" + SIDE_SKY_OWN_ONLY.getAndSet(0)
			+ " neighbourMerged=" + NEIGHBOUR_RELOADS_MERGED.getAndSet(0)
			+ " neighbourFlushed=" + NEIGHBOUR_RELOADS_FLUSHED.getAndSet(0)
			+ " neighbourWaiting=" + NEIGHBOUR_WAITING.getAndSet(0)
			+ " neighbourDrainMicros=" + (NEIGHBOUR_DRAIN_NANOS.getAndSet(0) / 1_000)
			+ " updatesFromDetail6=" + updates
			+ " ancestorFills=" + DhAncestorFill.fillsAndReset()
			+ " noDataAtAnyLevel=" + DhAncestorFill.noDataAtAnyLevelAndReset()
			+ " finerFills=" + DhAncestorFill.finerFillsAndReset()
			+ " " + DhParentRebuilds.statsAndReset();
	}

}
