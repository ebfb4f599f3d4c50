/* Stand-in for Distant Horizons' id map of a full-data section (not the real mod): ids index a list of block states. */
package com.seibel.distanthorizons.core.dataObjects.fullData;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import java.util.ArrayList;
import java.util.List;

public final class FullDataPointIdMap {
	public final long pos;
	private final List<IBlockStateWrapper> states = new ArrayList<>();

	public FullDataPointIdMap(long pos) {
		this.pos = pos;
	}

	/** Adds a state when it is new; returns its id. */
	public int addIfNotPresentAndGetId(IBlockStateWrapper state) {
		int id = this.states.indexOf(state);
		if (id < 0) {
			this.states.add(state);
			id = this.states.size() - 1;
		}
		return id;
	}

	/** Adds the other map's states; element i is the id here of the other map's id i. */
	public int[] addAll(FullDataPointIdMap other) {
		int[] remap = new int[other.size()];
		for (int i = 0; i < remap.length; i++) {
			remap[i] = this.addIfNotPresentAndGetId(other.getBlockStateWrapper(i));
		}
		return remap;
	}

	public IBlockStateWrapper getBlockStateWrapper(int id) {
		return this.states.get(id);
	}

	public int size() {
		return this.states.size();
	}
}
