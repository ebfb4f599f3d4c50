/* Server side of the mod: keeps Mc3's current server from the server lifecycle events. */
package dev.mc3.server;

import dev.mc3.Mc3;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class Mc3Server {
	private Mc3Server() {}

	public static void init() {
		ServerLifecycleEvents.SERVER_STARTED.register(Mc3::setCurrentServer);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> Mc3.setCurrentServer(null));
	}
}
