/* Stand-in for the Fabric API's ClientTickEvents (not the real Fabric API). */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
	public static final Event<EndTick> END_CLIENT_TICK =
			new Event<>(handlers -> client -> handlers.forEach(handler -> handler.onEndTick(client)));

	private ClientTickEvents() {}

	public interface EndTick {
		void onEndTick(Minecraft client);
	}
}
