/* Stand-in for Distant Horizons' DhApi (not the real mod): the override bindings it keeps. */
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DhApi {
	public static final Overrides overrides = new Overrides();
	public static final WorldGenOverrides worldGenOverrides = new WorldGenOverrides();

	private DhApi() {}

	public static final class Overrides {
		private final Map<Class<?>, Object> bound = new ConcurrentHashMap<>();

		public <T> void bind(Class<T> type, T implementation) {
			bound.put(type, implementation);
		}

		public <T> T get(Class<T> type) {
			return type.cast(bound.get(type));
		}
	}

	public static final class WorldGenOverrides {
		private final Map<IDhApiLevelWrapper, IDhApiWorldGenerator> generators = new ConcurrentHashMap<>();

		/** One generator per level; a second one is refused. */
		public DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper level, IDhApiWorldGenerator generator) {
			return generators.putIfAbsent(level, generator) == null ? DhApiResult.createSuccess()
					: DhApiResult.createFail("a world generator is already registered for this level");
		}

		public IDhApiWorldGenerator get(IDhApiLevelWrapper level) {
			return generators.get(level);
		}
	}
}
