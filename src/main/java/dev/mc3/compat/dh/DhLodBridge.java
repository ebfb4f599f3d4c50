/*
 * Connects Distant Horizons to the mod's per-slab LOD generators. install binds a save-structure
 * override and hooks three events: DH level load and unload, and the Fabric end-of-server-tick
 * event. On level load, register checks the config, that the wrapped object is a ServerLevel, that
 * the level is windowed and that the generation mode is supported. It then asks DH to accept a new
 * DhLodGenerator and records it in GENERATORS, and unload removes and closes it. Each tick walks
 * GENERATORS, works out cross-slab priority inputs from the other generators and calls tick on
 * each one, while debugSnapshots reads the same map for diagnostics.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.levelHandling.IDhApiSaveStructure;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.server.FarLodColumns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.Nullable;

/**
 * The Fabric-side glue for Distant Horizons: when a windowed {@link ServerLevel} loads, register a {@link
 * DhLodGenerator} for it (and unregister on unload), and drive all of them from the server tick.
 */
public final class DhLodBridge {
	/** Per-slab point-in-time state for debug output, with the level the slab belongs to. */
	public record GeneratorSnapshot(
			ServerLevel level,
			int slab,
			int minY,
			int maxYExclusive,
			int queued,
			int running,
			long done) {
	}

	/** DH level wrapper → the generator we registered for it, so unload can clean up. */
	private static final Map<IDhApiLevelWrapper, DhLodGenerator> GENERATORS = new ConcurrentHashMap<>();

	/**
	 * Read and written only inside the synchronized install, so concurrent callers cannot bind the
	 * override or the listeners twice.
	 */
	private static boolean installed;

	private DhLodBridge() {
	}

	/** Register the save-structure override and our level/tick listeners. Only the first call has an effect. */
	public static synchronized void install() {
		if (installed) {
			return;
		}
		installed = true;

		DhApi.overrides.bind(IDhApiSaveStructure.class, new DhSlabSaveStructure());

		DhApiEventRegister.on(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
			@Override
			public void onLevelLoad(DhApiEventParam<EventParam> event) {
				DhLodBridge.register(event.value.levelWrapper);
			}
		});

		DhApiEventRegister.on(DhApiLevelUnloadEvent.class, new DhApiLevelUnloadEvent() {
			@Override
			public void onLevelUnload(DhApiEventParam<EventParam> event) {
				// Only wrappers that register stored are in the map, so unloading a level that was
				// skipped or refused finds null and closes nothing.
				DhLodGenerator removed = GENERATORS.remove(event.value.levelWrapper);
				if (removed != null) {
					removed.close();
				}
			}
		});

		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> {
			if (GENERATORS.isEmpty()) {
				return;
			}
			for (DhLodGenerator generator : GENERATORS.values()) {
				try {
					// Defaults kept when this is the only generator: no competing queued distance
					// (Long.MAX_VALUE), no busy nearer slab, no other gap, and an own gap of 0,
					// which is what burstSections then receives.
					long otherNearest = Long.MAX_VALUE;
					boolean nearerSlabBusy = false;
					long leastOtherGap = Long.MAX_VALUE;
					long ownGapToPlayers = 0L;
					// With a single generator there is no other slab to compare against.
					if (GENERATORS.size() > 1) {
						// Cross-generator priority pass: `otherNearest` gathers the gated queued distances of
						// the other generators, `nearerSlabBusy` records whether this slab yields to a busy
						// slab of the same level.
						ownGapToPlayers = generator.verticalGapToPlayers();
						long ownBelow = generator.blocksBelowPlayers();
						// Busy means recent work, or recent player movement where that keeps the slab in the background.
						boolean ownBusy = generator.busyRecently(server.getTickCount())
								|| DhLodGenerator.movementKeepsBackground(DhLodGenerator.FULL_WHEN_IDLE,
										generator.playerMovedRecently(server.getTickCount()));
						// Every other generator is visited, including ones on other levels. Those
						// can only affect otherNearest, through the background check, because the
						// yields test and the gap minimum both require sameLevel.
						for (DhLodGenerator other : GENERATORS.values()) {
							if (other == generator) {
								continue;
							}
							if (other.sameLevel(generator)) {
								leastOtherGap = Math.min(leastOtherGap, other.verticalGapToPlayers());
							}
							// Asks whether the other slab gives way to this one, judged from the
							// other slab's index, depth and gap against this slab's gap and busy
							// state.
							boolean otherYields = other.sameLevel(generator)
									&& DhLodGenerator.yields(other.slabIndex(), other.blocksBelowPlayers(),
											other.verticalGapToPlayers(), ownGapToPlayers, ownBusy, DhLodGenerator.BACKGROUND,
											DhLodGenerator.FULL_WHEN_IDLE);
							// A slab in the background yields as well, measured against its own level's other slabs.
							otherYields |= DhLodGenerator.inBackground(other.slabIndex(), other.blocksBelowPlayers(),
									other.verticalGapToPlayers(), gapsOfTheOtherSlabs(other), DhLodGenerator.BACKGROUND);
							// The other slab's nearest queued distance passes through gateDistance
							// with its yield flag, and the smallest result over all others becomes
							// otherNearest.
							otherNearest = Math.min(otherNearest,
									DhLodGenerator.gateDistance(otherYields, other.nearestQueuedDistance()));
							// The reverse test: whether this slab yields to the other, using the
							// other's gap and busy state. One such same-level slab is enough to
							// set nearerSlabBusy.
							nearerSlabBusy |= other.sameLevel(generator) && DhLodGenerator.yields(generator.slabIndex(),
									ownBelow, ownGapToPlayers, other.verticalGapToPlayers(), other.busyRecently(server.getTickCount())
											|| DhLodGenerator.movementKeepsBackground(DhLodGenerator.FULL_WHEN_IDLE,
													other.playerMovedRecently(server.getTickCount())),
									DhLodGenerator.BACKGROUND, DhLodGenerator.FULL_WHEN_IDLE);
						}
					}
					// One count of same-level starting slabs drives both the burst size and the tick.
					int startingSlabCount = startingSlabs(generator);
					generator.tick(server, otherNearest, nearerSlabBusy,
							DhLodGenerator.burstSections(generator.slabIndex(), ownGapToPlayers, leastOtherGap,
									DhLodGenerator.NEAR_BURST_SECTIONS, startingSlabCount),
							startingSlabCount);
				} catch (RuntimeException e) {
					// Caught per generator, so a failure in one slab's tick is logged and the loop
					// still ticks the remaining generators in the same server tick.
					Mc3.LOGGER.warn("Distant Horizons LOD tick failed: {}", e.toString());
				}
			}
			if (DhFillProbe.ENABLED) {
				DhFillProbe.logDh(server.getTickCount());
			}
		});

		Mc3.LOGGER.info("Distant Horizons {} detected: cubic levels are shown to it as a {}-block window and served by MC3's LOD generator",
				DistantHorizonsCompat.installedVersion(), DistantHorizonsCompat.WINDOW_HEIGHT);
	}

	private static void register(IDhApiLevelWrapper wrapper) {
		Mc3Config cfg = Mc3Config.get();
		// With the far-LOD option off nothing is registered, so neither the unload path nor the
		// tick loop ever sees this level.
		if (!cfg.dhLodEnabled) {
			return;
		}
		// Wrappers whose wrapped object is not a ServerLevel are skipped.
		if (!(wrapper.getWrappedMcObject() instanceof ServerLevel level)) {
			return;
		}
		boolean windowed = DistantHorizonsCompat.windowed(level);
		String generationMode = cfg.generationMode();
		if (!shouldRegister(windowed, generationMode, level.getChunkSource().getGenerator())) {
			// Only windowed levels log the refusal; non-windowed levels are skipped without
			// output.
			if (windowed) {
				Mc3.LOGGER.info(
						"Not registering MC3's Distant Horizons generator for {}: generation mode {} is not served by the far LOD pipeline",
						level.dimension().identifier(),
						generationMode);
			}
			return;
		}

		DhLodGenerator generator = new DhLodGenerator(level, wrapper);
		// The generator enters GENERATORS only after DH accepts it, so the tick loop never drives
		// a generator that DH refused.
		DhApiResult<Void> result = DhApi.worldGenOverrides.registerWorldGeneratorOverride(wrapper, generator);
		if (result.success) {
			GENERATORS.put(wrapper, generator);
			Mc3.LOGGER.info("Registered MC3 Distant Horizons generator for {} (window Y {}..{})",
					level.dimension().identifier(), wrapper.getMinHeight(), DistantHorizonsCompat.windowMaxY(wrapper.getMinHeight()));
		} else {
			Mc3.LOGGER.warn("Distant Horizons refused MC3's world generator for {}: {}",
					level.dimension().identifier(), result.message);
		}
	}

	/** Whether this MC3 instance may consume DH far-LOD requests for this windowed level. */
	static boolean shouldRegister(boolean windowed, String generationMode, @Nullable ChunkGenerator generator) {
		// Both conditions are needed: a supported generation mode on a level that is not windowed
		// still returns false.
		return windowed && FarLodColumns.supported(generationMode, generator);
	}

	/** A snapshot of every registered generator for debug output. */
	public static List<GeneratorSnapshot> debugSnapshots() {
		// Built from the live map values, so list order follows map iteration rather than slab
		// index, and each generator's counters are read separately rather than as one atomic view.
		return GENERATORS.values().stream()
				.map(g -> new GeneratorSnapshot(
						g.level(),
						g.slabIndex(),
						g.bandMinY(),
						g.bandMaxYExclusive(),
						g.queuedSections(),
						g.runningSections(),
						g.completedSections()))
				.toList();
	}

	/**
	 * Collects the slab indices and vertical gaps of every generator on {@code slab}'s level
	 * and hands them to {@link DhLodGenerator#startingSlabs(int[], long[])}.
	 */
	private static int startingSlabs(DhLodGenerator slab) {
		// Sized for all generators, then trimmed with copyOf to the number that pass sameLevel, so
		// other levels leave no zero entries. Example: four generators, three on this level, gives
		// length-3 arrays.
		int[] slabs = new int[GENERATORS.size()];
		long[] gaps = new long[GENERATORS.size()];
		int sameLevel = 0;
		for (DhLodGenerator other : GENERATORS.values()) {
			if (other.sameLevel(slab)) {
				slabs[sameLevel] = other.slabIndex();
				gaps[sameLevel++] = other.verticalGapToPlayers();
			}
		}
		return DhLodGenerator.startingSlabs(java.util.Arrays.copyOf(slabs, sameLevel), java.util.Arrays.copyOf(gaps, sameLevel));
	}

	/**
	 * The vertical gaps of every same-level generator other than {@code slab} — the input to
	 * {@link DhLodGenerator}'s background check.
	 */
	private static long[] gapsOfTheOtherSlabs(DhLodGenerator slab) {
		// The identity check excludes slab itself. With two generators on the level the result
		// holds one gap; with only slab on its level it is empty.
		long[] gaps = new long[GENERATORS.size()];
		int n = 0;
		for (DhLodGenerator other : GENERATORS.values()) {
			if (other != slab && other.sameLevel(slab)) {
				gaps[n++] = other.verticalGapToPlayers();
			}
		}
		return java.util.Arrays.copyOf(gaps, n);
	}
}
