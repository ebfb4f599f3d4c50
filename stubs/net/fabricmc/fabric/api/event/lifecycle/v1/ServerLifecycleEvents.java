/* Stand-in for the Fabric API's ServerLifecycleEvents (not the real Fabric API). */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * The Fabric API also has SERVER_STARTING and SERVER_STOPPING, but this stub offers only these two
 * events.
 */
public final class ServerLifecycleEvents {
	public static final Event<ServerStarted> SERVER_STARTED =
			new Event<>(handlers -> server -> handlers.forEach(handler -> handler.onServerStarted(server)));
	public static final Event<ServerStopped> SERVER_STOPPED =
			new Event<>(handlers -> server -> handlers.forEach(handler -> handler.onServerStopped(server)));

	private ServerLifecycleEvents() {}

	public interface ServerStarted {
		void onServerStarted(MinecraftServer server);
	}

	public interface ServerStopped {
		void onServerStopped(MinecraftServer server);
	}
}
