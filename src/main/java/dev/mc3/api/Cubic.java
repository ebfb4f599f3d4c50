/* Whether a level is cubic, that is built from cubes rather than full-height chunks. */
package dev.mc3.api;

import net.minecraft.world.level.Level;

public interface Cubic {
	static boolean isCubic(Level level) {
		return level instanceof Cubic;
	}
}
