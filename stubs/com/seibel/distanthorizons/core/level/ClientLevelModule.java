/*
 * Stand-in for Distant Horizons' client level module (not the real mod): the level's full-data store and
 * its render state, whose quad tree reloads a section when its data changes.
 */
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;

import java.util.concurrent.atomic.AtomicReference;

public class ClientLevelModule {
	private final IDhClientLevel clientLevel;
	public final FullDataSourceProviderV2 fullDataSourceProvider;
	public final AtomicReference<ClientRenderState> ClientRenderStateRef = new AtomicReference<>();

	public ClientLevelModule(IDhClientLevel clientLevel, FullDataSourceProviderV2 fullDataSourceProvider) {
		this.clientLevel = clientLevel;
		this.fullDataSourceProvider = fullDataSourceProvider;
	}

	public void startRenderer() {
		this.ClientRenderStateRef.set(new ClientRenderState(new LodQuadTree(this.clientLevel, this.fullDataSourceProvider, 10)));
	}

	public void reloadPos(long pos) {
		ClientRenderState state = this.ClientRenderStateRef.get();
		if (state != null) {
			state.quadtree.queuePosToReload(pos);
		}
	}

	public void OnDataSourceUpdated(FullDataSourceV2 source) {
		this.reloadPos(source.getPos());
	}

	public void close() {
		this.ClientRenderStateRef.set(null);
	}

	public static class ClientRenderState {
		public final LodQuadTree quadtree;

		public ClientRenderState(LodQuadTree quadtree) {
			this.quadtree = quadtree;
		}
	}
}
