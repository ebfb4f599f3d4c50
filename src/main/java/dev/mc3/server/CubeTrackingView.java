/*
 * The near view a player tracks: the cube the player stands in, the horizontal radius in chunks
 * (the server view distance) and the vertical radius in cubes (the configured one, or with auto the
 * view distance held to the allowed range).
 */
package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import net.minecraft.server.level.ServerPlayer;

record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {
	static CubeTrackingView of(ServerPlayer player, int viewDistance) {
		int configured = Mc3Config.get().verticalViewDistance;
		int vertical = configured == -1
				? Math.clamp(viewDistance, Mc3Config.VERTICAL_VIEW_MIN, Mc3Config.VERTICAL_VIEW_MAX) : configured;
		return new CubeTrackingView(CubePos.of((int) Math.floor(player.getX()) >> 4, (int) Math.floor(player.getY()) >> 4,
				(int) Math.floor(player.getZ()) >> 4), viewDistance, vertical);
	}
}
