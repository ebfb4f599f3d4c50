/*
 * Keeps a per-thread flag for whether DH render data is being built for a windowed level, and a
 * two-phase column reduce over RenderDataPointReducingList. setWindowed and
 * removeLeastImportantSegments each bump their own DhMilestone counter and log when it reports a
 * milestone. The reduce first merges equal-alpha neighbours around visible segments. If the column
 * is still over the limit, it then removes visible segments that sit directly on invisible ones.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.util.RenderDataPointReducingList;

import dev.mc3.Mc3;

/**
 * Tracks whether the current thread builds DH render data for a windowed level, and provides a
 * column reduce that does not bridge air gaps.
 */
public final class DhRenderReduce {
	/** Value returned by {@link RenderDataPointReducingList} when a node has no next/prev entry. */
	private static final int NULL = 65_535;

	/** Whether the current thread is building render data for a windowed level. */
	private static final ThreadLocal<Boolean> WINDOWED = ThreadLocal.withInitial(() -> false);

	private static final DhMilestone WINDOWED_SOURCES = new DhMilestone();
	private static final DhMilestone REDUCED = new DhMilestone();

	private DhRenderReduce() {
	}

	/** Marks the current thread as building for a windowed level or not. */
	public static void setWindowed(boolean windowed) {
		WINDOWED.set(windowed);
		if (windowed) {
			logMilestone("render sections built for a windowed level", WINDOWED_SOURCES.incrementAndGet(), WINDOWED_SOURCES);
		}
	}

	private static void logMilestone(String what, long n, DhMilestone counter) {
		if (counter.isMilestone(n)) {
			Mc3.LOGGER.info("Distant Horizons {}: {}", what, n);
		}
	}

	/**
	 * False on any thread that never called setWindowed, because of the withInitial default.
	 */
	public static boolean windowed() {
		return WINDOWED.get();
	}

	/**
	 * Reduces the list to at most {@code segmentCountMax} non-air segments: first merges a visible
	 * segment with the neighbours on both sides when those have equal alpha, then drops visible
	 * segments that sit directly above an invisible one. Returns whether the target was reached.
	 */
	public static boolean removeLeastImportantSegments(RenderDataPointReducingList list, int segmentCountMax) {
		logMilestone("columns reduced without air bridging", REDUCED.incrementAndGet(), REDUCED);

		// The walk starts at getSmallest and steps with getBigger. A merge changes the order, so
		// after each merge the walk restarts from getSmallest.
		int outerIndex = list.getSmallest();
		while (outerIndex != NULL && list.getSizeWithoutAir() > segmentCountMax) {
			int lowerIndex = list.getLower(outerIndex);
			int higherIndex = list.getHigher(outerIndex);
			if (!list.isIndexVisible(outerIndex)
				|| lowerIndex == NULL || higherIndex == NULL
				|| list.getAlpha(lowerIndex) != list.getAlpha(higherIndex)) {
				outerIndex = list.getBigger(outerIndex);
				continue;
			}
			// Merge: the upper neighbour is stretched down to the lower neighbour's minY so it
			// covers all three segments, and is resorted before the lower neighbour and the middle
			// segment are removed.
			list.setMinY(higherIndex, list.getMinY(lowerIndex));
			list.resortSize(higherIndex);
			list.remove(lowerIndex);
			list.remove(outerIndex);
			outerIndex = list.getSmallest();
		}

		while (list.getSizeWithoutAir() > segmentCountMax) {
			int floating = NULL;
			// Each pass rescans from the start and removes one segment. The loop ends when the
			// target is met or no visible segment sits on an invisible one, which is why the final
			// check can return false.
			for (int i = list.getSmallest(); i != NULL; i = list.getBigger(i)) {
				int prev = list.getLower(i);
				if (list.isIndexVisible(i) && prev != NULL && !list.isIndexVisible(prev)) {
					floating = i;
					break;
				}
			}
			if (floating == NULL) {
				break;
			}
			list.remove(floating);
		}
		return list.getSizeWithoutAir() <= segmentCountMax;
	}
}
