/*
 * MC3's layered chunk generator: terrain built from a stack of layers, each a Y band of its own
 * generator. CODEC reads the stack under "layers" through Layer.STACK_CODEC.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jetbrains.annotations.Nullable;

public class LayeredChunkGenerator extends ChunkGenerator {
	public static final MapCodec<LayeredChunkGenerator> CODEC =
			Layer.STACK_CODEC.fieldOf("layers").xmap(LayeredChunkGenerator::new, LayeredChunkGenerator::layers);

	private static final BlockState WATER = new BlockState("minecraft:water");

	private final List<Layer> layers;

	public LayeredChunkGenerator(List<Layer> layers) {
		layers.forEach(Layer::requireRepeatableBand);
		this.layers = List.copyOf(layers);
	}

	public List<Layer> layers() {
		return this.layers;
	}

	// The layer marked primary; a stack without one takes its lowest layer.
	public int primaryLayerIndex() {
		for (int i = 0; i < this.layers.size(); i++) {
			if (this.layers.get(i).primary()) {
				return i;
			}
		}
		return 0;
	}

	// One above the highest block whose layer's final density is positive; the stack's floor when none is.
	@Override
	public int getBaseHeight(int x, int z) {
		for (Layer layer : this.layers.reversed()) {
			for (int y = layer.minY() + layer.generationHeight() - 1; y >= layer.minY(); y--) {
				if (density(layer, x, y, z) > 0) {
					return y + 1;
				}
			}
		}
		return this.layers.getFirst().minY();
	}

	private static double density(Layer layer, int x, int y, int z) {
		int generatorY = layer.generatorY(y);
		if (layer.repeatsNativeBand()) {
			generatorY = layer.repeatBandY(generatorY);
		}
		return layer.settings().value().noiseRouter().finalDensity()
				.compute(new DensityFunction.SinglePointContext(x, generatorY, z));
	}

	/** Whether far-LOD presence says a layer's column may hold terrain. */
	public enum FarLodPresenceVerdict { EMPTY, WALK }

	/** A generated cube: its blocks and its sky and block light, a nibble per block, null for none. */
	public record GeneratedFullCube(CubePos position, LevelChunkSection section, byte @Nullable [] skyLight,
			byte @Nullable [] blockLight) {}

	/**
	 * A filled Y window of one layer over a chunk column: a section per cube from minCubeY up, each
	 * block column's non-air top in the window (Integer.MIN_VALUE for none), the highest of those
	 * tops, and the lowest top of the blocks that stop motion (the window's bottom for a column with
	 * none).
	 */
	public record FarWindow(int minCubeY, LevelChunkSection[] sections, int[] surfaceTops, int maxSurfaceTop,
			int minFloorTop) {}

	private final AtomicLong presenceWalks = new AtomicLong();
	private final AtomicLong presenceEmpties = new AtomicLong();

	/** The block the layer's terrain puts at x, y, z: its default block where the density is positive, water below its sea level, else air. */
	public BlockState terrainBlock(int layerIndex, int x, int y, int z) {
		Layer layer = this.layers.get(layerIndex);
		if (y < layer.minY() || y > layer.maxY() || y >= layer.minY() + layer.generationHeight()) {
			return BlockState.AIR;
		}
		NoiseGeneratorSettings settings = layer.settings().value();
		if (density(layer, x, y, z) > 0) {
			return settings.defaultBlock();
		}
		return (layer.repeatsNativeBand() ? layer.repeatBandY(layer.generatorY(y)) : layer.generatorY(y))
				< settings.seaLevel() ? WATER : BlockState.AIR;
	}

	/** The block of whichever layer holds y; air between layers. */
	public BlockState terrainBlock(int x, int y, int z) {
		for (int i = 0; i < this.layers.size(); i++) {
			if (this.layers.get(i).contains(y)) {
				return terrainBlock(i, x, y, z);
			}
		}
		return BlockState.AIR;
	}

	/** One above the highest block of the layer at x, z that the heightmap type counts; the layer's floor when none. */
	public int layerNoiseTopWithoutPresence(int layerIndex, int x, int z, Heightmap.Types type, RandomState randomState) {
		Layer layer = this.layers.get(layerIndex);
		for (int y = Math.min(layer.maxY(), layer.minY() + layer.generationHeight() - 1); y >= layer.minY(); y--) {
			if (type.isOpaque().test(terrainBlock(layerIndex, x, y, z))) {
				return y + 1;
			}
		}
		return layer.minY();
	}

	/** The noise top, after the layer's presence verdict for the column. */
	public int layerNoiseTop(int layerIndex, int x, int z, Heightmap.Types type, RandomState randomState) {
		return layerNoiseTop(layerIndex, x, z, type, randomState,
				hasFarLodPresence(layerIndex) ? farLodPresenceVerdict(layerIndex, x, z) : FarLodPresenceVerdict.WALK);
	}

	/** The noise top under a given verdict: an empty column has nothing above the layer's floor. */
	public int layerNoiseTop(int layerIndex, int x, int z, Heightmap.Types type, RandomState randomState,
			FarLodPresenceVerdict verdict) {
		return verdict == FarLodPresenceVerdict.EMPTY ? this.layers.get(layerIndex).minY()
				: layerNoiseTopWithoutPresence(layerIndex, x, z, type, randomState);
	}

	/** The lowest block of the layer at x, z that stops motion; one above the layer when none does. */
	public int layerNoiseBottom(int layerIndex, int x, int z, RandomState randomState) {
		Layer layer = this.layers.get(layerIndex);
		for (int y = layer.minY(); y <= layer.maxY(); y++) {
			if (terrainBlock(layerIndex, x, y, z).blocksMotion()) {
				return y;
			}
		}
		return layer.maxY() + 1;
	}

	/** A first guess of the surface at x, z before any window is filled. */
	public int layerPreliminarySurface(int layerIndex, int x, int z, RandomState randomState) {
		return layerNoiseTopWithoutPresence(layerIndex, x, z, Heightmap.Types.WORLD_SURFACE, randomState);
	}

	/**
	 * The top of each of the chunk's 256 block columns over the whole stack (index z * 16 + x), or
	 * Integer.MIN_VALUE where no layer holds a block; each layer's tops are a surface-layer task on
	 * the shared bounded pool.
	 */
	public int[] surfaceTops(int cx, int cz, RandomState randomState) {
		List<CompletableFuture<int[]>> perLayer = new ArrayList<>(this.layers.size());
		for (int i = 0; i < this.layers.size(); i++) {
			int layerIndex = i;
			perLayer.add(SurfaceLayerDispatcher.SHARED.supplyBounded(() -> {
				int[] tops = new int[256];
				for (int x = 0; x < 16; x++) {
					for (int z = 0; z < 16; z++) {
						int top = layerNoiseTopWithoutPresence(layerIndex, cx * 16 + x, cz * 16 + z, Heightmap.Types.WORLD_SURFACE, randomState);
						tops[z * 16 + x] = top > this.layers.get(layerIndex).minY() ? top : Integer.MIN_VALUE;
					}
				}
				return tops;
			}));
		}
		int[] tops = new int[256];
		Arrays.fill(tops, Integer.MIN_VALUE);
		for (CompletableFuture<int[]> layer : perLayer) {
			int[] layerTops = layer.join();
			for (int i = 0; i < tops.length; i++) {
				tops[i] = Math.max(tops[i], layerTops[i]);
			}
		}
		return tops;
	}

	/** A repeating band has its surface in every repeat, so one window cannot hold it. */
	public boolean farWindowSupported(int layerIndex) {
		return !this.layers.get(layerIndex).repeatsNativeBand();
	}

	public boolean hasFarLodPresence() {
		return this.layers.stream().anyMatch(layer -> layer.farLodPresence() != null);
	}

	public boolean hasFarLodPresence(int layerIndex) {
		return this.layers.get(layerIndex).farLodPresence() != null;
	}

	/** The layer's presence function at the column, sampled at the layer's floor: positive means walk the column. */
	public FarLodPresenceVerdict farLodPresenceVerdict(int layerIndex, int x, int z) {
		Layer layer = this.layers.get(layerIndex);
		boolean walk = layer.farLodPresence() == null
				|| layer.farLodPresence().compute(new DensityFunction.SinglePointContext(x, layer.generatorY(layer.minY()), z)) > 0;
		(walk ? this.presenceWalks : this.presenceEmpties).incrementAndGet();
		return walk ? FarLodPresenceVerdict.WALK : FarLodPresenceVerdict.EMPTY;
	}

	/** Presence verdicts given so far: {walk, empty}. */
	public long[] farProbeCounts() {
		return new long[] {this.presenceWalks.get(), this.presenceEmpties.get()};
	}

	public int getSeaLevel() {
		return this.layers.get(primaryLayerIndex()).settings().value().seaLevel();
	}

	/**
	 * The layer's blocks of chunk cx, cz between minY and maxY inclusive. Level 2 and 3 sample every
	 * second or fourth column and repeat it, for coarser far terrain.
	 */
	public FarWindow fillFarWindow(Blender blender, RandomState randomState,
			Function<ChunkAccess, Optional<CubeStructureManager>> carverStructures, int layerIndex, int cx, int cz,
			int minY, int maxY, long biomeZoomSeed, long worldSeed, int level) {
		int minCubeY = Math.floorDiv(minY, 16);
		LevelChunkSection[] sections = new LevelChunkSection[Math.floorDiv(maxY, 16) - minCubeY + 1];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = new LevelChunkSection();
		}
		int step = 1 << (Math.clamp(level, 1, 3) - 1);
		int[] surfaceTops = new int[256];
		int maxSurfaceTop = Integer.MIN_VALUE;
		int minFloorTop = Integer.MAX_VALUE;
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int top = Integer.MIN_VALUE;
				int floor = minY;
				for (int y = minY; y <= maxY; y++) {
					BlockState state = terrainBlock(layerIndex, cx * 16 + x - x % step, y, cz * 16 + z - z % step);
					if (!state.isAir()) {
						sections[(y >> 4) - minCubeY].setBlockState(x, y & 15, z, state);
						top = y + 1;
					}
					if (state.blocksMotion()) {
						floor = y + 1;
					}
				}
				surfaceTops[z * 16 + x] = top;
				maxSurfaceTop = Math.max(maxSurfaceTop, top);
				minFloorTop = Math.min(minFloorTop, floor);
			}
		}
		return new FarWindow(minCubeY, sections, surfaceTops, maxSurfaceTop, minFloorTop);
	}
}
