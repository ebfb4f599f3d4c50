/*
 * Stand-in for Distant Horizons' column segment list (not the real mod): the vertical segments of one
 * render column, walked by size (smallest first) or by height. Indices stay fixed; 65535 means none.
 */
package com.seibel.distanthorizons.core.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RenderDataPointReducingList {
	private static final int NULL = 65_535;

	private final List<int[]> segments = new ArrayList<>();

	/** Adds the segment [minY, maxY) and returns its index. */
	public int add(int minY, int maxY, int alpha, boolean air) {
		this.segments.add(new int[] {minY, maxY, alpha, air ? 1 : 0, 0});
		return this.segments.size() - 1;
	}

	/** Removes the smallest segments until at most max are left, air excluded. */
	public boolean removeLeastImportantSegments(int max) {
		while (this.getSizeWithoutAir() > max) {
			int smallest = this.getSmallest();
			while (smallest != NULL && this.segments.get(smallest)[3] == 1) {
				smallest = this.getBigger(smallest);
			}
			this.remove(smallest);
		}
		return true;
	}

	private List<Integer> order(Comparator<Integer> by) {
		List<Integer> live = new ArrayList<>();
		for (int i = 0; i < this.segments.size(); i++) {
			if (this.segments.get(i)[4] == 0) {
				live.add(i);
			}
		}
		live.sort(by.thenComparing(Integer::intValue));
		return live;
	}

	private int step(Comparator<Integer> by, int index, int offset) {
		List<Integer> order = this.order(by);
		int at = order.indexOf(index) + offset;
		return at < 0 || at >= order.size() ? NULL : order.get(at);
	}

	private int size(int index) {
		return this.segments.get(index)[1] - this.segments.get(index)[0];
	}

	public int getSmallest() {
		List<Integer> order = this.order(Comparator.comparingInt(this::size));
		return order.isEmpty() ? NULL : order.getFirst();
	}

	public int getBigger(int index) {
		return this.step(Comparator.comparingInt(this::size), index, 1);
	}

	public int getLower(int index) {
		return this.step(Comparator.comparingInt(this::getMinY), index, -1);
	}

	public int getHigher(int index) {
		return this.step(Comparator.comparingInt(this::getMinY), index, 1);
	}

	public int getSizeWithoutAir() {
		return (int) this.order(Comparator.comparingInt(i -> 0)).stream().filter(i -> this.segments.get(i)[3] == 0).count();
	}

	public boolean isIndexVisible(int index) {
		return this.segments.get(index)[3] == 0 && this.getAlpha(index) != 0;
	}

	public int getAlpha(int index) {
		return this.segments.get(index)[2];
	}

	public int getMinY(int index) {
		return this.segments.get(index)[0];
	}

	public void setMinY(int index, int minY) {
		this.segments.get(index)[0] = minY;
	}

	/** Orders are read afresh on each walk, so a resort has nothing to do. */
	public void resortSize(int index) {}

	public void remove(int index) {
		this.segments.get(index)[4] = 1;
	}
}
