/*
 * Sky light for the faces DH draws at the bottom of a windowed band, where the band's data is cut
 * off and reads as dark. The lower band's column under the face, which DhSideSkySections serves
 * for the current build, tells the truth: ground that reaches the band's bottom keeps the face
 * dark, while open air there lifts it to full sky. Each read is recorded as a dependence, so a
 * change to the lower column rebuilds the section.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;

public final class DhSideSky
{
	private DhSideSky() {}

	/**
	 * The sky light of a face starting at faceMinY, relative to the band's minimum Y, over the
	 * view's cell; side is false for the underside of a column.
	 */
	public static int sky(ColumnRenderView view, int faceMinY, int sky, boolean side)
	{
		// Only faces at the band's bottom are cut off; anything else keeps DH's own light.
		LowerColumn lower = faceMinY == 0 ? DhSideSkySections.lowerColumn(view) : null;
		if (lower == null)
		{
			return sky;
		}
		if (sky != 0)
		{
			if (!side)
			{
				DhUndersideStats.record(false, sky);
			}
			return sky;
		}
		// Only runs reaching above -1, that is up to the band's bottom, decide.
		DhSideSkySections.recordSideSkyDependence(view, -1);
		int[] maxs = lower.rawMaxs();
		boolean lifted = maxs.length == 0 || maxs[0] < 0;
		if (side)
		{
			if (!lifted)
			{
				DhUndersideStats.recordSide(false);
			}
		}
		else
		{
			DhUndersideStats.record(lifted, sky);
		}
		return lifted ? 15 : 0;
	}

	/**
	 * Solid runs of a lower-band column, top down, relative to the upper band's minimum Y, each
	 * from mins[i] up to maxs[i] exclusive.
	 */
	public record LowerColumn(int[] mins, int[] maxs)
	{
		public int[] rawMins()
		{
			return this.mins;
		}

		public int[] rawMaxs()
		{
			return this.maxs;
		}
	}
}
