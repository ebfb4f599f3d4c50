/* Stand-in for Minecraft's server (not the real game): counts the ticks the host runs. */
package net.minecraft.server;

public class MinecraftServer {
	private int tickCount;

	public int getTickCount() {
		return tickCount;
	}

	/** Host side: one server tick has passed. */
	public void tickServer() {
		tickCount++;
	}
}
