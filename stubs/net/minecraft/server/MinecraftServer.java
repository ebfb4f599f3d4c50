/* Stand-in for Minecraft's server (not the real game): counts the ticks the host runs. */
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
	private int tickCount;
	private final Map<ResourceKey, ServerLevel> levels = new ConcurrentHashMap<>();
	private final PlayerList playerList = new PlayerList();

	public ServerLevel getLevel(ResourceKey dimension) {
		return levels.get(dimension);
	}

	/** Host side: the level is loaded. */
	public void addLevel(ServerLevel level) {
		levels.put(level.dimension(), level);
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public int getTickCount() {
		return tickCount;
	}

	/** Host side: one server tick has passed. */
	public void tickServer() {
		tickCount++;
	}
}
