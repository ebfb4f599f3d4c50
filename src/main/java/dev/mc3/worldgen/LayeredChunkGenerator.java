/* MC3's layered chunk generator: terrain built from a stack of layers, each a Y band of its own generator. */
package dev.mc3.worldgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class LayeredChunkGenerator extends ChunkGenerator {
}
