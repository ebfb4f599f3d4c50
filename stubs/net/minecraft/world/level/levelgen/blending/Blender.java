/* Stand-in for Minecraft's Blender (not the real game): only the empty blender, which blends nothing. */
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
	private static final Blender EMPTY = new Blender();

	private Blender() {}

	public static Blender empty() {
		return EMPTY;
	}
}
