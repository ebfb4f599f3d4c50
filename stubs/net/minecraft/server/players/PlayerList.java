/* Stand-in for Minecraft's player list (not the real game): the players the host joins and the view distance. */
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	public final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private int viewDistance = 10;

	public int getViewDistance() {
		return this.viewDistance;
	}

	/** Host side: the server's view distance in chunks. */
	public void setViewDistance(int viewDistance) {
		this.viewDistance = viewDistance;
	}

	public ServerPlayer getPlayer(UUID id) {
		return this.players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
	}
}
