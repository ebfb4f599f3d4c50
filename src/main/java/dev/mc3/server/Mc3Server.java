/*
 * Server side of the mod: keeps Mc3's current server from the server lifecycle events, and at the
 * end of each server tick feeds each player's near-burst watch and the thread-priority hold, and
 * ticks the player's far-LOD feed, reset when the player is on another level than its last tick.
 * The near pipeline is not part of this code base, so a player's near backlog reads empty, the
 * player's terrain reads as not busy, and the whole cube budget of the tick is left to far work.
 */
package dev.mc3.server;

import dev.mc3.LinuxThreadNice;
import dev.mc3.Mc3;
import dev.mc3.Mc3Config;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class Mc3Server {
	/** One far-LOD feed per player. */
	private static final Map<ServerPlayer, FarLodFeed> FEEDS = new WeakHashMap<>();
	/** The level each player's feed last ran for. */
	private static final Map<ServerPlayer, ServerLevel> FEED_LEVELS = new WeakHashMap<>();

	private Mc3Server() {}

	public static void init() {
		ServerLifecycleEvents.SERVER_STARTED.register(Mc3::setCurrentServer);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			Mc3.setCurrentServer(null);
			FEEDS.values().forEach(FarLodFeed::reset);
			FEEDS.clear();
			LevelCubeRepository.closeAll();
		});
		ServerTickEvents.END_SERVER_TICK.register(Mc3Server::tick);
	}

	static void tick(MinecraftServer server) {
		int viewDistance = server.getPlayerList().getViewDistance();
		for (ServerLevel level : server.getAllLevels()) {
			LevelCubeRepository repository = LevelCubeRepository.of(level);
			for (ServerPlayer player : level.players()) {
				CubeTrackingView view = CubeTrackingView.of(player, viewDistance);
				NearTerrainBurst.playerTick(player, 0, view, server);
				LinuxThreadNice.playerTick(player, false, false);
				FarLodFeed feed = FEEDS.computeIfAbsent(player, ignored -> new FarLodFeed());
				if (FEED_LEVELS.put(player, level) != level) feed.reset();
				feed.tick(level, player, repository, view,
						Mc3Config.get().maxCubeUpdatesPerTick, NearTerrainBurst.active(level), false);
			}
		}
	}
}
