/*
 * Stand-in for Distant Horizons' full data point packing (not the real mod): one long holds the block id
 * (bits 32-63), the height and bottom Y (12 bits each, relative to the level's min Y) and the sky and block
 * light (4 bits each).
 */
package com.seibel.distanthorizons.core.util;

import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;

public final class FullDataPointUtil {
	private FullDataPointUtil() {}

	public static long encode(int id, int height, int bottomY, byte skyLight, byte blockLight) throws DataCorruptedException {
		if (height < 0 || height > 0xFFF || bottomY < 0 || bottomY > 0xFFF) {
			throw new DataCorruptedException("height " + height + " or bottom " + bottomY + " out of range");
		}
		return ((long) id << 32) | ((long) height << 20) | ((long) bottomY << 8) | ((skyLight & 0xF) << 4) | (blockLight & 0xF);
	}

	public static int getId(long point) {
		return (int) (point >>> 32);
	}

	public static int getHeight(long point) {
		return (int) (point >>> 20) & 0xFFF;
	}

	public static int getBottomY(long point) {
		return (int) (point >>> 8) & 0xFFF;
	}

	public static int getSkyLight(long point) {
		return (int) (point >>> 4) & 0xF;
	}

	public static int getBlockLight(long point) {
		return (int) point & 0xF;
	}
}
