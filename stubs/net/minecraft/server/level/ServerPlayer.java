/* Stand-in for Minecraft's server player (not the real game): a position the host moves. */
package net.minecraft.server.level;

import java.util.UUID;

public class ServerPlayer {
	private double x, y, z;
	private final UUID uuid = UUID.randomUUID();

	public UUID getUUID() { return uuid; }

	public double getX() { return x; }

	public double getY() { return y; }

	public double getZ() { return z; }

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
