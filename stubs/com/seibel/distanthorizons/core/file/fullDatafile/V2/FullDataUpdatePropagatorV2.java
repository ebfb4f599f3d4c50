/*
 * Stand-in for Distant Horizons' parent update propagation (not the real mod): merges each updated
 * section into its parent, one level up, within the store.
 */
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FullDataUpdatePropagatorV2 {
	private final FullDataSourceProviderV2 provider;
	private final Set<Long> updated = ConcurrentHashMap.newKeySet();

	public FullDataUpdatePropagatorV2(FullDataSourceProviderV2 provider) {
		this.provider = provider;
	}

	public void markUpdated(long pos) {
		this.updated.add(pos);
	}

	public void runParentUpdates(PriorityTaskPicker.Executor executor, DhBlockPos playerPos) {
		HashMap<Long, FullDataSourceV2> parents = new HashMap<>();
		for (Long pos : Set.copyOf(this.updated)) {
			this.updated.remove(pos);
			executor.execute(() -> this.lambda$runParentUpdates$1(pos, parents));
		}
	}

	private void lambda$runParentUpdates$1(Long pos, HashMap<Long, FullDataSourceV2> parents) {
		FullDataSourceV2 child = this.provider.get(pos);
		if (child == null) {
			return;
		}
		long parentPos = DhSectionPos.getParentPos(pos);
		FullDataSourceV2 parent = parents.computeIfAbsent(parentPos, key -> {
			FullDataSourceV2 stored = this.provider.get(key);
			return stored != null ? stored : FullDataSourceV2.createEmpty(key);
		});
		if (parent.updateFromDataSource(child)) {
			this.provider.repo.sources.put(parentPos, parent);
			this.provider.repo.timestamps.put(parentPos, System.currentTimeMillis());
		}
	}
}
