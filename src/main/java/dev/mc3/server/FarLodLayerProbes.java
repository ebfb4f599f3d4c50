/*
 * Caches per-column height probes from a layered generator so the far-LOD planner can ask for them
 * repeatedly without sampling noise again. The constructor sorts the non-primary layers into sky
 * layers (entirely above the primary) and below layers (entirely below it), and gives each a slot.
 * The slot index lines up the layer-index, span and cache arrays. Each probe packs the chunk
 * coordinates into a long key and returns the cached value, or samples the chunk's centre block
 * and stores the result. ranges() passes this instance to the planner, which pulls probes lazily,
 * while size() and clearIfAbove() let a caller bound memory by dropping every cache at once.
 */
package dev.mc3.server;

import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Cache of noise-layer column probes keyed by packed chunk column: the primary surface/floor
 * heightmaps, each sky layer's surface, each below layer's surface and bottom, and the primary
 * layer's presence verdicts.
 */
final class FarLodLayerProbes implements FarLodPlanner.ColumnProbes {
	final LayeredChunkGenerator generator;
	final RandomState randomState;
	final int primaryIndex;
	final int[] skyLayers;
	final int[] belowLayers;
	final FarLodPlanner.LayerSpan primarySpan;
	final FarLodPlanner.LayerSpan[] skySpans;
	final FarLodPlanner.LayerSpan[] belowSpans;
	final FarLodPlanner.CubeRange[] contentMask;
	/** Synchronised maps; {@link Integer#MIN_VALUE} marks a column not probed yet. */
	final Long2IntMap surfaceTops = newProbeMap();
	final Long2IntMap floorTops = newProbeMap();
	final Long2IntMap[] skyTops;
	final Long2IntMap[] belowTops;
	final Long2IntMap[] belowBottoms;
	final Long2ByteMap presenceVerdicts;

	FarLodLayerProbes(LayeredChunkGenerator generator, RandomState randomState) {
		this.generator = generator;
		this.randomState = randomState;
		this.primaryIndex = generator.primaryLayerIndex();
		List<Layer> layers = generator.layers();
		Layer primary = layers.get(this.primaryIndex);
		IntArrayList sky = new IntArrayList();
		IntArrayList below = new IntArrayList();
		for (int i = 0; i < layers.size(); i++) {
			// A layer counts as sky only when its whole range lies above the primary's maxY, and
			// as below only when it lies wholly beneath the primary's minY; a layer overlapping
			// the primary vertically lands in neither list and gets no probe slot.
			if (i != this.primaryIndex && layers.get(i).minY() > primary.maxY()) {
				sky.add(i);
			} else if (i != this.primaryIndex && layers.get(i).maxY() < primary.minY()) {
				below.add(i);
			}
		}
		// The default of 0 makes a missing key read as "unknown", so stored values are only ever 1
		// or 2.
		Long2ByteOpenHashMap verdicts = new Long2ByteOpenHashMap();
		verdicts.defaultReturnValue((byte) 0);
		this.presenceVerdicts = Long2ByteMaps.synchronize(verdicts);
		this.skyLayers = sky.toIntArray();
		this.belowLayers = below.toIntArray();
		// Slot i of skyTops and skySpans belongs to layer skyLayers[i]; the below arrays follow
		// the same alignment with belowLayers.
		this.skyTops = new Long2IntMap[this.skyLayers.length];
		for (int i = 0; i < this.skyTops.length; i++) {
			this.skyTops[i] = newProbeMap();
		}
		this.belowTops = new Long2IntMap[this.belowLayers.length];
		this.belowBottoms = new Long2IntMap[this.belowLayers.length];
		for (int i = 0; i < this.belowLayers.length; i++) {
			this.belowTops[i] = newProbeMap();
			this.belowBottoms[i] = newProbeMap();
		}
		// The mask is built from every layer, including the primary and any layer that fits
		// neither the sky nor the below list.
		this.contentMask = FarLodPlanner.contentMask(
				layers.stream().mapToInt(Layer::minY).toArray(),
				layers.stream().mapToInt(Layer::maxY).toArray());
		this.primarySpan = span(primary);
		this.skySpans = Arrays.stream(this.skyLayers)
				.mapToObj(i -> span(layers.get(i))).toArray(FarLodPlanner.LayerSpan[]::new);
		this.belowSpans = Arrays.stream(this.belowLayers)
				.mapToObj(i -> span(layers.get(i))).toArray(FarLodPlanner.LayerSpan[]::new);
	}

	static FarLodPlanner.LayerSpan span(Layer layer) {
		return new FarLodPlanner.LayerSpan(layer.minY(), layer.maxY(), layer.nativeHeight());
	}

	static Long2IntMap newProbeMap() {
		Long2IntOpenHashMap map = new Long2IntOpenHashMap();
		// With MIN_VALUE as the default, a single get() both reads a value and detects a miss
		// without containsKey; a real probe result equal to MIN_VALUE would be sampled again on
		// each call.
		map.defaultReturnValue(Integer.MIN_VALUE);
		return Long2IntMaps.synchronize(map);
	}

	/**
	 * The cube ranges to generate for one column, planned against this instance's layer spans,
	 * content mask and probes.
	 */
	List<FarLodPlanner.CubeRange> ranges(int cx, int cz, FarLodGeneration.ColumnRequest request, int levelMinCubeY, int levelMaxCubeY, int depthCubes, boolean decorate, boolean primarySurface) {
		return FarLodPlanner.columnRanges(cx, cz, request, levelMinCubeY, levelMaxCubeY, this.contentMask, this.primarySpan, this.skySpans, this.belowSpans, depthCubes, decorate, primarySurface, this);
	}

	int size() {
		// This sums separately synchronised maps, so under concurrent puts it is not an atomic
		// snapshot.
		int total = this.surfaceTops.size() + this.floorTops.size() + this.presenceVerdicts.size();
		for (Long2IntMap map : this.skyTops) {
			total += map.size();
		}
		for (int i = 0; i < this.belowTops.length; i++) {
			total += this.belowTops[i].size() + this.belowBottoms[i].size();
		}
		return total;
	}

	int presenceVerdictEntries() {
		return this.presenceVerdicts.size();
	}

	void clear() {
		this.surfaceTops.clear();
		this.floorTops.clear();
		this.presenceVerdicts.clear();
		for (Long2IntMap map : this.skyTops) {
			map.clear();
		}
		for (int i = 0; i < this.belowTops.length; i++) {
			this.belowTops[i].clear();
			this.belowBottoms[i].clear();
		}
	}

	/**
	 * Clears the caches when their entries plus {@code buildEntries} exceed {@code maxEntries};
	 * {@code true} when it did.
	 */
	boolean clearIfAbove(int maxEntries, int buildEntries) {
		// For example, 900 cached entries plus 150 about to be built against a limit of 1000 gives
		// 1050, so everything is cleared and the call returns true; entries are never evicted
		// selectively.
		if (size() + buildEntries <= maxEntries) {
			return false;
		}
		clear();
		return true;
	}

	/** The lowest primary ocean floor among the four direct neighbours of a column. */
	int lowestNeighbourFloor(int chunkX, int chunkZ) {
		// Each neighbour goes through primaryFloor, so the first call for a column can trigger up
		// to four noise samples and fills floorTops for all four neighbours.
		return Math.min(
				Math.min(this.primaryFloor(chunkX - 1, chunkZ), this.primaryFloor(chunkX + 1, chunkZ)),
				Math.min(this.primaryFloor(chunkX, chunkZ - 1), this.primaryFloor(chunkX, chunkZ + 1)));
	}

	int probe(Long2IntMap cache, int layerIndex, Heightmap.Types type, int chunkX, int chunkZ) {
		long key = FarLodPlanner.pack(chunkX, chunkZ);
		// The check and the put are not atomic: two threads missing the same key both sample, and
		// the later put wins.
		int cached = cache.get(key);
		if (cached != Integer.MIN_VALUE) {
			return cached;
		}
		// Offset 8,8 is the chunk's centre block, so one sampled value stands for the whole 16x16
		// column.
		int top = this.noiseTop(layerIndex, chunkX, chunkZ, 8, 8, type);
		cache.put(key, top);
		return top;
	}

	/**
	 * The noise top of a layer at a block column within a chunk. At the primary layer's chunk
	 * centre the memoised presence verdict is passed along when the generator has far-LOD presence.
	 */
	int noiseTop(int layerIndex, int chunkX, int chunkZ, int chunkOffsetX, int chunkOffsetZ, Heightmap.Types type) {
		int x = chunkX * 16 + chunkOffsetX;
		int z = chunkZ * 16 + chunkOffsetZ;
		// Only primary-layer samples at the chunk centre take the verdict path, which matches what
		// probe() requests for the primary caches; other offsets and layers skip the verdict
		// cache.
		if (layerIndex == this.primaryIndex && chunkOffsetX == 8 && chunkOffsetZ == 8
				&& this.generator.hasFarLodPresence(layerIndex)) {
			return this.generator.layerNoiseTop(layerIndex, x, z, type, this.randomState,
					this.presenceVerdict(layerIndex, chunkX, chunkZ));
		}
		return this.generator.layerNoiseTop(layerIndex, x, z, type, this.randomState);
	}

	/** The presence verdict at a column's centre, memoised per column (0 unknown, 1 walk, 2 empty). */
	LayeredChunkGenerator.FarLodPresenceVerdict presenceVerdict(int layerIndex, int chunkX, int chunkZ) {
		Long2ByteMap cache = this.presenceVerdicts;
		long key = FarLodPlanner.pack(chunkX, chunkZ);
		byte cached = cache.get(key);
		// A stored 2 reads back as EMPTY and a stored 1 as WALK, so any verdict other than EMPTY
		// is returned as itself on the first call but as WALK on later hits.
		if (cached != 0) {
			return cached == 2 ? LayeredChunkGenerator.FarLodPresenceVerdict.EMPTY : LayeredChunkGenerator.FarLodPresenceVerdict.WALK;
		}
		// The verdict is asked at the same centre block that noiseTop samples.
		LayeredChunkGenerator.FarLodPresenceVerdict verdict = this.generator.farLodPresenceVerdict(layerIndex, chunkX * 16 + 8, chunkZ * 16 + 8);
		cache.put(key, (byte) (verdict == LayeredChunkGenerator.FarLodPresenceVerdict.EMPTY ? 2 : 1));
		return verdict;
	}

	@Override
	public int primarySurface(int chunkX, int chunkZ) {
		return this.probe(this.surfaceTops, this.primaryIndex, Heightmap.Types.WORLD_SURFACE, chunkX, chunkZ);
	}

	@Override
	public int primaryFloor(int chunkX, int chunkZ) {
		return this.probe(this.floorTops, this.primaryIndex, Heightmap.Types.OCEAN_FLOOR, chunkX, chunkZ);
	}

	@Override
	public int skyTop(int slot, int chunkX, int chunkZ) {
		// The slot indexes the sky arrays; it is not a layer index, which comes from
		// skyLayers[slot].
		return this.probe(this.skyTops[slot], this.skyLayers[slot], Heightmap.Types.WORLD_SURFACE, chunkX, chunkZ);
	}

	@Override
	public int belowTop(int slot, int chunkX, int chunkZ) {
		return this.probe(this.belowTops[slot], this.belowLayers[slot], Heightmap.Types.WORLD_SURFACE, chunkX, chunkZ);
	}

	@Override
	public int belowBottom(int slot, int chunkX, int chunkZ) {
		long key = FarLodPlanner.pack(chunkX, chunkZ);
		int bottom = this.belowBottoms[slot].get(key);
		// This uses the same miss check as probe(), but asks the generator for the layer's bottom,
		// which needs no heightmap type.
		if (bottom == Integer.MIN_VALUE) {
			bottom = this.generator.layerNoiseBottom(this.belowLayers[slot], chunkX * 16 + 8, chunkZ * 16 + 8, this.randomState);
			this.belowBottoms[slot].put(key, bottom);
		}
		return bottom;
	}
}
