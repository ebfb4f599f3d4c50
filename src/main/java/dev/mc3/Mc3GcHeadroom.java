/*
 * Start-up check of the garbage collector's headroom: relaxed when the maximum heap is at least
 * RELAXED_BYTES. A tighter heap is logged, since far terrain then runs close to full GCs.
 */
package dev.mc3;

public final class Mc3GcHeadroom {
	static final long RELAXED_BYTES = 4L << 30;

	private Mc3GcHeadroom() {}

	public static boolean relaxed() {
		long maxHeap = Runtime.getRuntime().maxMemory();
		boolean relaxed = maxHeap >= RELAXED_BYTES;
		if (!relaxed)
			Mc3.LOGGER.warn("Maximum heap {} MiB is below {} MiB: far terrain leaves little GC headroom",
					maxHeap >> 20, RELAXED_BYTES >> 20);
		return relaxed;
	}
}
