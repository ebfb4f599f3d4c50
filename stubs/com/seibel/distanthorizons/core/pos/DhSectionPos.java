/*
 * Stand-in for Distant Horizons' section position (not the real mod): a detail level and x, z packed in a
 * long. A section at level n spans two by two sections of level n - 1.
 */
package com.seibel.distanthorizons.core.pos;

import com.seibel.distanthorizons.core.enums.EDhDirection;

public final class DhSectionPos {
	private DhSectionPos() {}

	public static long encode(byte detailLevel, int x, int z) {
		return ((long) detailLevel << 56) | ((x & 0xFFFFFFFL) << 28) | (z & 0xFFFFFFFL);
	}

	public static byte getDetailLevel(long pos) {
		return (byte) (pos >>> 56);
	}

	public static int getX(long pos) {
		return (int) (pos << 8 >> 36);
	}

	public static int getZ(long pos) {
		return (int) (pos << 36 >> 36);
	}

	public static long getParentPos(long pos) {
		return encode((byte) (getDetailLevel(pos) + 1), getX(pos) >> 1, getZ(pos) >> 1);
	}

	/** Children 0 to 3: bit 0 steps x, bit 1 steps z. */
	public static long getChildByIndex(long pos, int index) {
		return encode((byte) (getDetailLevel(pos) - 1), getX(pos) * 2 + (index & 1), getZ(pos) * 2 + (index >> 1 & 1));
	}

	public static long getAdjacentPos(long pos, EDhDirection direction) {
		return encode(getDetailLevel(pos), getX(pos) + direction.normal.x, getZ(pos) + direction.normal.z);
	}
}
