/*
 * Stand-in for Distant Horizons' render quad tree (not the real mod): the render sections by position and
 * the queue of sections to rebuild.
 */
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.level.IDhClientLevel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LodQuadTree {
	public final int treeRootDetailLevel;
	private final IDhClientLevel level;
	private final FullDataSourceProviderV2 provider;
	private final ConcurrentLinkedQueue<Long> sectionsToReload = new ConcurrentLinkedQueue<>();
	private final Map<Long, LodRenderSection> sections = new ConcurrentHashMap<>();

	public LodQuadTree(IDhClientLevel level, FullDataSourceProviderV2 provider, int treeRootDetailLevel) {
		this.level = level;
		this.provider = provider;
		this.treeRootDetailLevel = treeRootDetailLevel;
	}

	public LodRenderSection tryGetValue(long pos) {
		return this.sections.get(pos);
	}

	/** The section at pos, made and enabled when new. */
	public LodRenderSection getOrCreate(long pos) {
		return this.sections.computeIfAbsent(pos, key -> {
			LodRenderSection section = new LodRenderSection(key, this, this.level.getClientLevelWrapper(), this.provider);
			section.setRenderingEnabled(true);
			return section;
		});
	}

	public void queuePosToReload(long pos) {
		this.sectionsToReload.add(pos);
	}

	/** Rebuilds the queued sections that exist. */
	public void reloadQueuedSections() {
		Long pos;
		while ((pos = this.sectionsToReload.poll()) != null) {
			LodRenderSection section = this.sections.get(pos);
			if (section != null) {
				section.uploadRenderData();
			}
		}
	}

	public void populateListWithEnabledRenderSections(ArrayList<LodRenderSection> list) {
		for (LodRenderSection section : this.sections.values()) {
			if (section.getRenderingEnabled()) {
				list.add(section);
			}
		}
	}
}
