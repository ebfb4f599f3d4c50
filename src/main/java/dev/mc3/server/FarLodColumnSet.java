/* A set of packed column keys (FarLodPlanner.pack) that can drop the columns beyond a distance of a centre. */
package dev.mc3.server;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

final class FarLodColumnSet {
	private final LongOpenHashSet columns = new LongOpenHashSet();

	boolean add(long column) {
		return this.columns.add(column);
	}

	boolean contains(long column) {
		return this.columns.contains(column);
	}

	boolean remove(long column) {
		return this.columns.remove(column);
	}

	void clear() {
		this.columns.clear();
	}

	int size() {
		return this.columns.size();
	}

	/** Drops the columns whose squared distance in chunks from centreX, centreZ exceeds limitSquared. */
	void removeOutside(int centreX, int centreZ, long limitSquared) {
		this.columns.removeIf((long column) -> {
			long dx = FarLodPlanner.unpackX(column) - (long) centreX;
			long dz = FarLodPlanner.unpackZ(column) - (long) centreZ;
			return dx * dx + dz * dz > limitSquared;
		});
	}
}
