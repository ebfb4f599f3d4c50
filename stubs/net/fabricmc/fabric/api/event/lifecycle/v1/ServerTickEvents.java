/* Stand-in for the Fabric API's ServerTickEvents (not the real Fabric API). */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
	public static final Event<EndTick> END_SERVER_TICK =
			new Event<>(handlers -> server -> handlers.forEach(handler -> handler.onEndTick(server)));

	private ServerTickEvents() {}

	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}
}
