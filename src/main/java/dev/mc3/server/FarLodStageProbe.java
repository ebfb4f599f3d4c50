/*
 * Time and counts per stage of far-LOD column generation, for diagnosis: FarLodGeneration adds to
 * the counters while ENABLED, and line reads and zeroes them, so each line covers the interval
 * since the one before. WINDOW_FALLBACKS is counted whether or not the probe is on.
 */
package dev.mc3.server;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class FarLodStageProbe {
	/** {@code -Dmc3.farLodStageProbe=true} turns the probe on. */
	public static final boolean ENABLED = Boolean.getBoolean("mc3.farLodStageProbe");

	static final AtomicLong COLUMNS = new AtomicLong();
	static final AtomicLong PROBE_NANOS = new AtomicLong();
	static final AtomicLong TERRAIN_NANOS = new AtomicLong();
	static final AtomicLong SKY_NANOS = new AtomicLong();
	static final AtomicLong WINDOW_FILLS = new AtomicLong();
	static final AtomicLong WINDOW_BLOCKS = new AtomicLong();
	static final AtomicLong WINDOW_FALLBACKS = new AtomicLong();
	static final AtomicLong CUBES = new AtomicLong();
	static final AtomicLong CONTENT_CUBES = new AtomicLong();

	private FarLodStageProbe() {}

	/** The stage averages per column since the last line, in milliseconds, and the counts. */
	public static String line() {
		long columns = COLUMNS.getAndSet(0);
		double perColumn = 1e6 * Math.max(1, columns);
		return String.format(Locale.ROOT,
				"FARLOD stages columns=%d avg_ms probe=%.2f terrain=%.2f sky=%.2f window_fills=%d window_blocks=%d window_fallbacks=%d cubes=%d content_cubes=%d",
				columns, PROBE_NANOS.getAndSet(0) / perColumn, TERRAIN_NANOS.getAndSet(0) / perColumn,
				SKY_NANOS.getAndSet(0) / perColumn, WINDOW_FILLS.getAndSet(0), WINDOW_BLOCKS.getAndSet(0),
				WINDOW_FALLBACKS.getAndSet(0), CUBES.getAndSet(0), CONTENT_CUBES.getAndSet(0));
	}
}
