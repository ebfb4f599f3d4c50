/*
 * Counts sky reads in four DhMilestone counters and logs whenever a count reaches a milestone.
 * record sorts a read as lifted first, then as real dark when sky is 0, and otherwise as real lit.
 */
package dev.mc3.compat.dh;

import dev.mc3.Mc3;

public final class DhUndersideStats
{
	private static final DhMilestone LIFTED = new DhMilestone();
	private static final DhMilestone REAL_DARK = new DhMilestone();
	private static final DhMilestone REAL_LIT = new DhMilestone();
	private static final DhMilestone SIDE_DARK = new DhMilestone();

	private DhUndersideStats() {}

	public static void recordSide(boolean lifted)
	{
		long count = SIDE_DARK.incrementAndGet();
		if (SIDE_DARK.isMilestone(count)) Mc3.LOGGER.info("Distant Horizons dark side-face sky reads: {} (last lifted: {})", count, lifted);
	}

	public static void record(boolean lifted, int sky)
	{
		// For example, lifted true goes to LIFTED for any sky value, while lifted false with sky
		// 15 goes to REAL_LIT.
		DhMilestone counter = lifted ? LIFTED : sky == 0 ? REAL_DARK : REAL_LIT;
		long count = counter.incrementAndGet();
		if (counter.isMilestone(count)) Mc3.LOGGER.info("Distant Horizons underside sky reads: {} {} (lifted {}, real dark {}, real lit {})",
			lifted ? "lifted" : sky == 0 ? "real-dark" : "real-lit", count, LIFTED.count(), REAL_DARK.count(), REAL_LIT.count());
	}
}
