/*
 * MC3's layered chunk generator: terrain built from a stack of layers, each a Y band of its own
 * generator. CODEC reads the stack under "layers" through Layer.STACK_CODEC.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;

public class LayeredChunkGenerator extends ChunkGenerator {
	public static final MapCodec<LayeredChunkGenerator> CODEC =
			Layer.STACK_CODEC.fieldOf("layers").xmap(LayeredChunkGenerator::new, LayeredChunkGenerator::layers);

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
			DensityFunction density = layer.settings().value().noiseRouter().finalDensity();
			for (int y = layer.minY() + layer.generationHeight() - 1; y >= layer.minY(); y--) {
				int generatorY = layer.generatorY(y);
				if (layer.repeatsNativeBand()) {
					generatorY = layer.repeatBandY(generatorY);
				}
				if (density.compute(new DensityFunction.SinglePointContext(x, generatorY, z)) > 0) {
					return y + 1;
				}
			}
		}
		return this.layers.getFirst().minY();
	}
}
