/*
 * The slabs DhSlabClient has loaded and made active, published each client tick with the camera
 * height, for the render side to draw beside the level's own DH level.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.level.DhClientServerLevel;

import java.util.List;

public final class DhSlabRegistry
{
	private static volatile List<ActiveSlab> active = List.of();
	private static volatile double cameraY;

	private DhSlabRegistry() {}

	public static void publish(List<ActiveSlab> slabs, double camera)
	{
		cameraY = camera;
		active = List.copyOf(slabs);
	}

	public static void clear()
	{
		active = List.of();
	}

	/** The slabs last published. */
	public static List<ActiveSlab> active()
	{
		return active;
	}

	public record ActiveSlab(int slab, int minY, Mc3SlabServerLevelWrapper server, Mc3SlabClientLevelWrapper client,
		DhClientServerLevel level) {}
}
