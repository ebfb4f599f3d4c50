/* Stand-in for Minecraft's client options (not the real game): the render distance in chunks. */
package net.minecraft.client;

public class Options {
	public int renderDistance = 12;

	public int getEffectiveRenderDistance() {
		return this.renderDistance;
	}
}
