/*
 * Stand-in for Distant Horizons' full-data store of a level (not the real mod): sections and their
 * timestamps held in memory, keyed by section position.
 */
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FullDataSourceProviderV2 {
	public final Repo repo = new Repo();
	private final ILevelWrapper levelWrapper;
	private final AtomicBoolean isShutdownRef = new AtomicBoolean();

	public FullDataSourceProviderV2(ILevelWrapper levelWrapper) {
		this.levelWrapper = levelWrapper;
	}

	public Long getTimestampForPos(long pos) {
		return this.repo.timestamps.get(pos);
	}

	public FullDataSourceV2 get(long pos) {
		return this.repo.sources.get(pos);
	}

	/** The section at pos, read for its side facing direction. */
	public FullDataSourceV2 getAdjForDirection(long pos, EDhDirection direction) {
		return this.get(pos);
	}

	/** The stored sections and when each was written. */
	public static final class Repo {
		public final Map<Long, FullDataSourceV2> sources = new ConcurrentHashMap<>();
		public final Map<Long, Long> timestamps = new ConcurrentHashMap<>();

		/** Timestamps of the stored sections of one level in [minX, maxX) x [minZ, maxZ). */
		public Map<Long, Long> getTimestampsForRange(byte level, int minX, int minZ, int maxX, int maxZ) {
			Map<Long, Long> found = new HashMap<>();
			this.timestamps.forEach((pos, time) -> {
				int x = DhSectionPos.getX(pos);
				int z = DhSectionPos.getZ(pos);
				if (DhSectionPos.getDetailLevel(pos) == level && x >= minX && x < maxX && z >= minZ && z < maxZ) {
					found.put(pos, time);
				}
			});
			return found;
		}
	}
}
