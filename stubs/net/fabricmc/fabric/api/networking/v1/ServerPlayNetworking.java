/*
 * Stand-in for the Fabric API's ServerPlayNetworking (not the real Fabric API): the channels each
 * player's client receives, which the host declares, and the packets sent to each player, which the
 * host reads; no bytes go anywhere.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private static final Map<ServerPlayer, Set<Identifier>> RECEIVES = new ConcurrentHashMap<>();
	private static final Map<ServerPlayer, List<Object>> SENT = new ConcurrentHashMap<>();

	private ServerPlayNetworking() {}

	public static boolean canSend(ServerPlayer player, Identifier channel) {
		return RECEIVES.getOrDefault(player, Set.of()).contains(channel);
	}

	public static void send(ServerPlayer player, Identifier channel, Object payload) {
		SENT.computeIfAbsent(player, ignored -> new CopyOnWriteArrayList<>()).add(payload);
	}

	/** Host side: the player's client receives the channel. */
	public static void clientReceives(ServerPlayer player, Identifier channel) {
		RECEIVES.computeIfAbsent(player, ignored -> ConcurrentHashMap.newKeySet()).add(channel);
	}

	/** Host side: what was sent to the player. */
	public static List<Object> sent(ServerPlayer player) {
		return SENT.getOrDefault(player, List.of());
	}
}
