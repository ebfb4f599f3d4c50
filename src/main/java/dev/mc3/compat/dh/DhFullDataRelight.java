/*
 * Marks the thread while DH merges a section into its parent on a windowed level, so the light work
 * done inside that merge can tell a windowed parent update from any other.
 */
package dev.mc3.compat.dh;

import java.util.function.BooleanSupplier;

public final class DhFullDataRelight
{
	private static final ThreadLocal<Boolean> WINDOWED = ThreadLocal.withInitial(() -> false);

	private DhFullDataRelight() {}

	/** Runs the update with the thread marked and returns its result; an enclosing mark is restored. */
	public static boolean runWindowed(BooleanSupplier update)
	{
		boolean outer = WINDOWED.get();
		WINDOWED.set(true);
		try
		{
			return update.getAsBoolean();
		}
		finally
		{
			WINDOWED.set(outer);
		}
	}

	/** Whether the current thread runs a windowed parent update. */
	public static boolean active()
	{
		return WINDOWED.get();
	}
}
