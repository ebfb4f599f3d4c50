/* Stand-in for Distant Horizons' quad builder (not the real mod): holds the render sources a build read. */
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.enums.EDhDirection;

import java.util.ArrayList;
import java.util.List;

public class LodQuadBuilder {
	public final ColumnRenderSource own;
	public final List<ColumnRenderSource> adjacent = new ArrayList<>();
	public int quads;

	public LodQuadBuilder(ColumnRenderSource own) {
		this.own = own;
	}

	public void addAdjacent(ColumnRenderSource source) {
		this.adjacent.add(source);
	}

	/** Adds a face starting at minY over the view's cell: a side facing direction, or the underside when direction is null. */
	public void addQuad(EDhDirection direction, ColumnRenderView view, int minY, byte skyLight) {
		this.quads++;
	}
}
