/*
 * The mod's packets to clients: far cubes for Voxy go on the mc3:voxy_ingest channel, to clients
 * that have said they receive it.
 */
package dev.mc3.net;

import dev.mc3.Mc3;
import dev.mc3.net.payload.VoxyIngestPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class Mc3Networking {
	public static final Identifier VOXY_INGEST = Identifier.fromNamespaceAndPath(Mc3.MOD_ID, "voxy_ingest");

	private Mc3Networking() {}

	public static boolean supportsVoxyIngest(ServerPlayer player) {
		return ServerPlayNetworking.canSend(player, VOXY_INGEST);
	}

	public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
		ServerPlayNetworking.send(player, VOXY_INGEST, payload);
	}
}
