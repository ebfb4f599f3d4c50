/* Stand-in for Distant Horizons' render source of a section (not the real mod): its position and data points. */
package com.seibel.distanthorizons.core.dataObjects.render;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public class ColumnRenderSource {
	public final long pos;
	public final LongArrayList renderDataContainer = new LongArrayList();

	public ColumnRenderSource(FullDataSourceV2 source) {
		this.pos = source.getPos();
		for (LongArrayList column : source.dataPoints) {
			if (column != null) {
				this.renderDataContainer.addAll(column);
			}
		}
	}
}
