/* Stand-in for Minecraft's SectionPos (not the real game): sixteen-block section coordinates. */
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {}

	public static int blockToSectionCoord(int blockCoord) {
		return blockCoord >> 4;
	}

	public static int sectionToBlockCoord(int sectionCoord) {
		return sectionCoord << 4;
	}

	public static int sectionToBlockCoord(int sectionCoord, int offset) {
		return (sectionCoord << 4) + offset;
	}

	public static int sectionRelative(int blockCoord) {
		return blockCoord & 15;
	}
}
