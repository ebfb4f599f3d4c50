/* Stand-in for Minecraft's client level (not the real game): its dimension and lowest block Y. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final ResourceKey dimension;
	private final int minY;

	public ClientLevel(ResourceKey dimension, int minY) {
		this.dimension = dimension;
		this.minY = minY;
	}

	public ResourceKey dimension() {
		return this.dimension;
	}

	public int getMinY() {
		return this.minY;
	}
}
