/*
 * Stand-in for Distant Horizons' singleplayer level (not the real mod): its full-data store, its players,
 * and once a client level joins it, the render side with its quad tree.
 */
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DhClientServerLevel implements IDhClientLevel {
	public final IServerLevelWrapper serverLevelWrapper;
	public final FullDataSourceProviderV2 fullDataSourceProvider;
	public final List<ServerPlayerWrapper> players = new CopyOnWriteArrayList<>();
	private volatile IClientLevelWrapper clientLevelWrapper;
	private volatile RenderBufferHandler renderBufferHandler;

	public DhClientServerLevel(IServerLevelWrapper serverLevelWrapper) {
		this.serverLevelWrapper = serverLevelWrapper;
		this.fullDataSourceProvider = new FullDataSourceProviderV2(serverLevelWrapper);
	}

	public void addPlayer(ServerPlayerWrapper player) {
		this.players.add(player);
	}

	public void startRenderer(IClientLevelWrapper clientLevelWrapper) {
		this.clientLevelWrapper = clientLevelWrapper;
		this.renderBufferHandler = new RenderBufferHandler(new LodQuadTree(this, this.fullDataSourceProvider, 10));
	}

	public void stopRenderer() {
		this.clientLevelWrapper = null;
		this.renderBufferHandler = null;
	}

	@Override
	public IClientLevelWrapper getClientLevelWrapper() {
		return this.clientLevelWrapper;
	}

	public RenderBufferHandler getRenderBufferHandler() {
		return this.renderBufferHandler;
	}

	public static class RenderBufferHandler {
		public final LodQuadTree lodQuadTree;

		public RenderBufferHandler(LodQuadTree lodQuadTree) {
			this.lodQuadTree = lodQuadTree;
		}
	}
}
