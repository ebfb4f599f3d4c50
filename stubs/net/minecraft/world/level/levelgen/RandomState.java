/* Stand-in for Minecraft's RandomState (not the real game): the seeded noise state; the stand-in densities need none. */
package net.minecraft.world.level.levelgen;

public final class RandomState {
	private final long seed;

	public RandomState(long seed) {
		this.seed = seed;
	}

	public long seed() {
		return this.seed;
	}
}
