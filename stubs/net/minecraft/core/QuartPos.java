/* Stand-in for Minecraft's QuartPos (not the real game): four-block steps. */
package net.minecraft.core;

public final class QuartPos {
	private QuartPos() {}

	public static int fromBlock(int blockCoord) {
		return blockCoord >> 2;
	}

	public static int toBlock(int quartCoord) {
		return quartCoord << 2;
	}
}
