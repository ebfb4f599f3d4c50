/* Stand-in for Distant Horizons' view of one render column (not the real mod): the source's data and the column's cell, x * 64 + z. */
package com.seibel.distanthorizons.core.dataObjects.render.columnViews;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public class ColumnRenderView {
	public final LongArrayList data;
	public final int voidDataOffset;

	public ColumnRenderView(LongArrayList data, int voidDataOffset) {
		this.data = data;
		this.voidDataOffset = voidDataOffset;
	}
}
