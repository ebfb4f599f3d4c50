/* Stand-in for the Fabric API's ClientPlayConnectionEvents (not the real Fabric API); the handler is left untyped. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
	public static final Event<Disconnect> DISCONNECT =
			new Event<>(handlers -> (handler, client) -> handlers.forEach(listener -> listener.onPlayDisconnect(handler, client)));

	private ClientPlayConnectionEvents() {}

	public interface Disconnect {
		void onPlayDisconnect(Object handler, Minecraft client);
	}
}
