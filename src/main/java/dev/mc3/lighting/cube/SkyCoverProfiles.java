/* Per-column sky cover of the far view: the highest sky-blocking block of each column seen, up to a capacity. */
package dev.mc3.lighting.cube;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class SkyCoverProfiles {
	private final Map<Long, int[]> profiles;

	public SkyCoverProfiles(int capacity) {
		this.profiles = new LinkedHashMap<>(16, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
				return this.size() > capacity;
			}
		};
	}

	/** The 256 column tops of a chunk column, computed once by compute while cached. */
	public synchronized int[] tops(int chunkX, int chunkZ, Supplier<int[]> compute) {
		return this.profiles.computeIfAbsent(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL), key -> compute.get());
	}
}
