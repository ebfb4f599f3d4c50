/*
 * A shared counter for the DH statistics logs: a count is worth logging at each power of two, so a
 * log line grows rarer as the count grows.
 */
package dev.mc3.compat.dh;

import java.util.concurrent.atomic.AtomicLong;

final class DhMilestone
{
	private final AtomicLong count = new AtomicLong();

	long incrementAndGet()
	{
		return this.count.incrementAndGet();
	}

	boolean isMilestone(long n)
	{
		return n > 0 && (n & (n - 1)) == 0;
	}

	long count()
	{
		return this.count.get();
	}
}
