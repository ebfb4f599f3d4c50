/* Worldgen side of the mod: registers what the worldgen code needs at start. */
package dev.mc3.worldgen;

public final class Mc3Worldgen {
	private Mc3Worldgen() {}

	public static void init() {
	}
}
