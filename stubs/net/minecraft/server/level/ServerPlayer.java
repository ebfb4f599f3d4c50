/* Stand-in for Minecraft's server player (not the real game): a position and look the host sets. */
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
	private double x, y, z;
	private final UUID uuid = UUID.randomUUID();
	private Vec3 look = new Vec3(0, 0, 1);

	public String getScoreboardName() { return "player-" + uuid.toString().substring(0, 8); }

	public Vec3 getLookAngle() { return look; }

	/** Host side: where the player looks. */
	public void setLookAngle(Vec3 look) { this.look = look; }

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
