/*
 * Stand-in for Distant Horizons' render section (not the real mod): builds its render data from its own
 * full-data section and the four adjacent ones, and "uploads" it at once; nothing is drawn.
 */
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public class LodRenderSection implements AutoCloseable {
	public final long pos;
	private final LodQuadTree quadTree;
	private final IClientLevelWrapper clientLevelWrapper;
	private final FullDataSourceProviderV2 fullDataSourceProvider;
	private boolean renderingEnabled;
	public boolean renderDataDirty;
	public LodBufferContainer renderBufferContainer;
	private CompletableFuture<LodBufferContainer> upload;

	public LodRenderSection(long pos, LodQuadTree quadTree, IClientLevelWrapper clientLevelWrapper, FullDataSourceProviderV2 fullDataSourceProvider) {
		this.pos = pos;
		this.quadTree = quadTree;
		this.clientLevelWrapper = clientLevelWrapper;
		this.fullDataSourceProvider = fullDataSourceProvider;
	}

	public void setRenderingEnabled(boolean renderingEnabled) {
		this.renderingEnabled = renderingEnabled;
	}

	public boolean getRenderingEnabled() {
		return this.renderingEnabled;
	}

	/** Builds the render data, or null when the section has no data. */
	public LodQuadBuilder getAndBuildRenderData() {
		ColumnRenderSource own = this.getRenderSourceForPos(this.pos, null);
		if (own == null) {
			return null;
		}
		LodQuadBuilder builder = new LodQuadBuilder(own);
		for (EDhDirection direction : EDhDirection.CARDINAL_COMPASS) {
			builder.addAdjacent(this.getRenderSourceForPos(DhSectionPos.getAdjacentPos(this.pos, direction), direction));
		}
		return builder;
	}

	/** The render source of the section at sourcePos: this one's when direction is null, else a neighbour's side. */
	public ColumnRenderSource getRenderSourceForPos(long sourcePos, EDhDirection direction) {
		FullDataSourceV2 source = direction == null
			? this.fullDataSourceProvider.get(sourcePos)
			: this.fullDataSourceProvider.getAdjForDirection(sourcePos, direction.opposite());
		return source == null ? null : new ColumnRenderSource(source);
	}

	/** Builds and uploads the render data. */
	public void uploadRenderData() {
		this.renderDataDirty = false;
		LodQuadBuilder builder = this.getAndBuildRenderData();
		if (builder != null) {
			this.uploadToGpuAsync(CompletableFuture.completedFuture(null), new ArrayList<>(), new ArrayList<>());
		}
	}

	public CompletableFuture<LodBufferContainer> uploadToGpuAsync(CompletableFuture<Void> combined, ArrayList<ByteBuffer> quads, ArrayList<ByteBuffer> skirts) {
		this.upload = combined.thenApply(ignored -> new LodBufferContainer(quads.size() + skirts.size()));
		this.upload.thenAccept(container -> this.renderBufferContainer = container);
		return this.upload;
	}

	public boolean gpuUploadInProgress() {
		return this.upload != null && !this.upload.isDone();
	}

	public boolean gpuUploadComplete() {
		return this.upload != null && this.upload.isDone();
	}

	@Override
	public void close() {
		this.renderingEnabled = false;
	}
}
