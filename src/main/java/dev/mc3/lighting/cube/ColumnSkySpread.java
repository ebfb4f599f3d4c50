/*
 * Spreads a column's sky light sideways and down into the open blocks of each cube, one level less
 * per step, so overhangs and cave mouths are lit near their openings instead of black. Light stays
 * inside each cube; rows without sky (null) stay null.
 */
package dev.mc3.lighting.cube;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import net.minecraft.world.level.chunk.LevelChunkSection;

public final class ColumnSkySpread {
	private ColumnSkySpread() {}

	/** New sky rows, row i for sections[i] at cubeYs[i]; the input rows are not changed. */
	public static byte[][] spread(int[] cubeYs, LevelChunkSection[] sections, byte[][] sky) {
		byte[][] out = new byte[sky.length][];
		for (int i = 0; i < sky.length; i++) {
			out[i] = sky[i] == null ? null : spreadCube(sections[i], sky[i].clone());
		}
		return out;
	}

	private static byte[] spreadCube(LevelChunkSection section, byte[] light) {
		IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
		for (int index = 0; index < 4096; index++) {
			if (get(light, index) > 1) {
				queue.enqueue(index);
			}
		}
		while (!queue.isEmpty()) {
			int index = queue.dequeueInt();
			int next = get(light, index) - 1;
			int x = index & 15;
			int y = index >> 8;
			int z = (index >> 4) & 15;
			// Sideways and down: sky does not climb.
			int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}};
			for (int[] step : steps) {
				int nx = x + step[0];
				int ny = y + step[1];
				int nz = z + step[2];
				if (nx < 0 || nx > 15 || ny < 0 || nz < 0 || nz > 15) {
					continue;
				}
				int neighbour = (ny << 8) | (nz << 4) | nx;
				if (get(light, neighbour) < next && !section.getBlockState(nx, ny, nz).blocksMotion()) {
					set(light, neighbour, next);
					if (next > 1) {
						queue.enqueue(neighbour);
					}
				}
			}
		}
		return light;
	}

	static int get(byte[] light, int index) {
		return (light[index >> 1] >> ((index & 1) << 2)) & 15;
	}

	static void set(byte[] light, int index, int value) {
		int shift = (index & 1) << 2;
		light[index >> 1] = (byte) ((light[index >> 1] & ~(15 << shift)) | (value << shift));
	}
}
