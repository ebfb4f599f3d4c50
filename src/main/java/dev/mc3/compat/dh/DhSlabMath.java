/*
 * Height slabs of a windowed level: slab n spans WINDOW_HEIGHT blocks from base + n * WINDOW_HEIGHT,
 * slab 0 being the window DH renders as the level itself. select picks the other slabs that lie
 * within the render radius of the camera and hold some of the level's content.
 */
package dev.mc3.compat.dh;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class DhSlabMath
{
	/** A loaded slab stays wanted this far beyond the radius, so a camera on the edge does not flip it. */
	static final int KEEP_MARGIN_BLOCKS = 64;

	private DhSlabMath() {}

	public static int minY(int slab, int base)
	{
		return base + slab * DistantHorizonsCompat.WINDOW_HEIGHT;
	}

	public static int maxYExclusive(int slab, int base)
	{
		return minY(slab, base) + DistantHorizonsCompat.WINDOW_HEIGHT;
	}

	/**
	 * The slabs other than 0, nearest the camera first, whose blocks come within radiusBlocks of
	 * cameraY (plus KEEP_MARGIN_BLOCKS for a loaded slab) and meet one of the inclusive cube ranges;
	 * null ranges mean content everywhere.
	 */
	public static List<Integer> select(double cameraY, int base, double radiusBlocks, @Nullable int[][] ranges, Set<Integer> loaded)
	{
		double reach = radiusBlocks + KEEP_MARGIN_BLOCKS;
		int lowest = Math.floorDiv((int) Math.floor(cameraY - reach) - base, DistantHorizonsCompat.WINDOW_HEIGHT);
		int highest = Math.floorDiv((int) Math.ceil(cameraY + reach) - base, DistantHorizonsCompat.WINDOW_HEIGHT);
		List<Integer> wanted = new ArrayList<>();
		for (int slab = lowest; slab <= highest; slab++)
		{
			double gap = distance(cameraY, slab, base);
			if (slab != 0 && gap <= (loaded.contains(slab) ? reach : radiusBlocks) && holdsContent(slab, base, ranges))
			{
				wanted.add(slab);
			}
		}
		wanted.sort(Comparator.comparingDouble(slab -> distance(cameraY, slab, base)));
		return wanted;
	}

	/** Vertical distance from the camera to the slab's blocks; 0 inside it. */
	static double distance(double cameraY, int slab, int base)
	{
		return Math.max(0.0, Math.max(minY(slab, base) - cameraY, cameraY - maxYExclusive(slab, base)));
	}

	static boolean holdsContent(int slab, int base, @Nullable int[][] ranges)
	{
		if (ranges == null)
		{
			return true;
		}
		for (int[] range : ranges)
		{
			// Cube y covers blocks [16y, 16y + 16).
			if (range[0] * 16 < maxYExclusive(slab, base) && range[1] * 16 + 16 > minY(slab, base))
			{
				return true;
			}
		}
		return false;
	}
}
