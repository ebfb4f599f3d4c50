/* When a periodic DH status line is due. */
package dev.mc3.compat.dh;

final class DhLodStatus
{
	private DhLodStatus() {}

	/** Due when never logged (lastTick is Long.MIN_VALUE) or interval ticks have passed since lastTick. */
	static boolean due(long lastTick, long tick, long interval)
	{
		return lastTick == Long.MIN_VALUE || tick - lastTick >= interval;
	}
}
