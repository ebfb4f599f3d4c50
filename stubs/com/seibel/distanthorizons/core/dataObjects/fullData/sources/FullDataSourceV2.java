/*
 * Stand-in for Distant Horizons' full-data section (not the real mod): 64 by 64 columns, each a list of
 * packed data points (see FullDataPointUtil) whose ids index the section's mapping.
 */
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

public class FullDataSourceV2 implements AutoCloseable {
	public static final int WIDTH = 64;

	private final long pos;
	public final FullDataPointIdMap mapping;
	public final LongArrayList[] dataPoints;
	public final ByteArrayList columnGenerationSteps;
	public final ByteArrayList columnWorldCompressionMode;
	public boolean isEmpty;

	private FullDataSourceV2(long pos, FullDataPointIdMap mapping, LongArrayList[] dataPoints, byte[] steps, byte[] compression) {
		this.pos = pos;
		this.mapping = mapping;
		this.dataPoints = dataPoints;
		this.columnGenerationSteps = ByteArrayList.wrap(steps);
		this.columnWorldCompressionMode = ByteArrayList.wrap(compression);
		this.isEmpty = true;
		for (LongArrayList column : dataPoints) {
			this.isEmpty &= column == null || column.isEmpty();
		}
	}

	public static FullDataSourceV2 createEmpty(long pos) {
		int cells = WIDTH * WIDTH;
		return new FullDataSourceV2(pos, new FullDataPointIdMap(pos), new LongArrayList[cells], new byte[cells], new byte[cells]);
	}

	public static FullDataSourceV2 createWithData(long pos, FullDataPointIdMap mapping, LongArrayList[] dataPoints, byte[] steps, byte[] compression) {
		return new FullDataSourceV2(pos, mapping, dataPoints, steps, compression);
	}

	public static int relativePosToIndex(int x, int z) {
		return x * WIDTH + z;
	}

	public long getPos() {
		return this.pos;
	}

	public LongArrayList tryGetColumnAtRelPos(int x, int z) {
		return this.dataPoints[relativePosToIndex(x, z)];
	}

	/**
	 * Copies the other section's non-empty columns over this one's, the other being this section or a
	 * finer one inside it; a finer section gives one of its columns per column here. Returns whether
	 * anything changed.
	 */
	public boolean updateFromDataSource(FullDataSourceV2 other) {
		int levels = DhSectionPos.getDetailLevel(this.pos) - DhSectionPos.getDetailLevel(other.pos);
		if (levels < 0 || levels > 6) {
			return false;
		}
		int size = WIDTH >> levels;
		int offsetX = (DhSectionPos.getX(other.pos) - (DhSectionPos.getX(this.pos) << levels)) * size;
		int offsetZ = (DhSectionPos.getZ(other.pos) - (DhSectionPos.getZ(this.pos) << levels)) * size;
		if (offsetX < 0 || offsetZ < 0 || offsetX >= WIDTH || offsetZ >= WIDTH) {
			return false;
		}
		int[] remap = this.mapping.addAll(other.mapping);
		boolean changed = false;
		for (int x = 0; x < size; x++) {
			for (int z = 0; z < size; z++) {
				int from = relativePosToIndex(x << levels, z << levels);
				LongArrayList column = other.dataPoints[from];
				if (column == null || column.isEmpty()) {
					continue;
				}
				LongArrayList copy = new LongArrayList(column.size());
				for (int i = 0; i < column.size(); i++) {
					long point = column.getLong(i);
					int id = FullDataPointUtil.getId(point);
					copy.add(((long) remap[id] << 32) | (point & 0xFFFFFFFFL));
				}
				int to = relativePosToIndex(offsetX + x, offsetZ + z);
				this.dataPoints[to] = copy;
				this.columnGenerationSteps.set(to, other.columnGenerationSteps.getByte(from));
				this.columnWorldCompressionMode.set(to, other.columnWorldCompressionMode.getByte(from));
				changed = true;
			}
		}
		this.isEmpty &= !changed;
		return changed;
	}

	/** Empties every column but the outer row on the given side. */
	public void clearAllNonAdjData(EDhDirection side) {
		int edgeX = side.normal.x < 0 ? 0 : WIDTH - 1;
		int edgeZ = side.normal.z < 0 ? 0 : WIDTH - 1;
		for (int x = 0; x < WIDTH; x++) {
			for (int z = 0; z < WIDTH; z++) {
				if (side.normal.x != 0 ? x != edgeX : z != edgeZ) {
					this.dataPoints[relativePosToIndex(x, z)] = null;
				}
			}
		}
	}

	@Override
	public void close() {}
}
