/* Stand-in for Minecraft's BiomeManager (not the real game): only the seed scrambling for biome zoom. */
package net.minecraft.world.level.biome;

public final class BiomeManager {
	private BiomeManager() {}

	/** A scrambled seed (a 64-bit mix), so biome zoom does not read the world seed itself. */
	public static long obfuscateSeed(long seed) {
		long mixed = (seed ^ (seed >>> 33)) * 0xff51afd7ed558ccdL;
		mixed = (mixed ^ (mixed >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return mixed ^ (mixed >>> 33);
	}
}
