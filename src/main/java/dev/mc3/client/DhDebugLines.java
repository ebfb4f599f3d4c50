/* The DH slab lines the client debug overlay shows, replaced each refresh by DhSlabClient. */
package dev.mc3.client;

import java.util.List;

public final class DhDebugLines
{
	private static volatile List<String> lines = List.of();

	private DhDebugLines() {}

	public static void set(List<String> next)
	{
		lines = List.copyOf(next);
	}

	public static void clear()
	{
		lines = List.of();
	}

	/** The lines to show. */
	public static List<String> lines()
	{
		return lines;
	}
}
