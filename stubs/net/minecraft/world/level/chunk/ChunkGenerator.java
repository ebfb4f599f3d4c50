/* Stand-in for Minecraft's chunk generator (not the real game): the terrain height of a column. */
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
	public abstract int getBaseHeight(int x, int z);
}
