/* Stand-in for Minecraft's player list (not the real game): the players the host joins. */
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	public final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public ServerPlayer getPlayer(UUID id) {
		return this.players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
	}
}
