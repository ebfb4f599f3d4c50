/*
 * Stand-in for Minecraft's Heightmap (not the real game): per column, one above the highest block
 * its type counts; primeHeightmaps reads every block from the top filled section down.
 */
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
	private final ChunkAccess chunk;
	private final Predicate<BlockState> isOpaque;
	private final int[] heights = new int[256];

	public Heightmap(ChunkAccess chunk, Types type) {
		this.chunk = chunk;
		this.isOpaque = type.isOpaque();
		java.util.Arrays.fill(this.heights, chunk.getMinY());
	}

	public int getFirstAvailable(int x, int z) {
		return this.heights[x + z * 16];
	}

	private void setHeight(int x, int z, int height) {
		this.heights[x + z * 16] = height;
	}

	public boolean update(int x, int y, int z, BlockState state) {
		int first = this.getFirstAvailable(x, z);
		if (y <= first - 2) {
			return false;
		}
		if (this.isOpaque.test(state)) {
			if (y >= first) {
				this.setHeight(x, z, y + 1);
				return true;
			}
		} else if (first - 1 == y) {
			for (int below = y - 1; below >= this.chunk.getMinY(); below--) {
				if (this.isOpaque.test(this.chunk.getSection(this.chunk.getSectionIndex(below))
						.getBlockState(x, below & 15, z))) {
					this.setHeight(x, z, below + 1);
					return true;
				}
			}
			this.setHeight(x, z, this.chunk.getMinY());
			return true;
		}
		return false;
	}

	public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
		for (Types type : types) {
			Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
			int top = chunk.getSectionYFromSectionIndex(chunk.getHighestFilledSectionIndex()) * 16 + 15;
			for (int x = 0; x < 16; x++) {
				for (int z = 0; z < 16; z++) {
					for (int y = top; y >= chunk.getMinY(); y--) {
						BlockState state = chunk.getSection(chunk.getSectionIndex(y)).getBlockState(x, y & 15, z);
						if (heightmap.isOpaque.test(state)) {
							heightmap.setHeight(x, z, y + 1);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Only two of the game's heightmap types exist here; the game also has worldgen variants and
	 * the MOTION_BLOCKING types.
	 */
	public enum Types {
		WORLD_SURFACE(state -> !state.isAir()),
		OCEAN_FLOOR(BlockState::blocksMotion);

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) {
			this.isOpaque = isOpaque;
		}

		public Predicate<BlockState> isOpaque() {
			return this.isOpaque;
		}
	}
}
