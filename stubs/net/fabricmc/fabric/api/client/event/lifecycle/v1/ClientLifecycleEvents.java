/* Stand-in for the Fabric API's ClientLifecycleEvents (not the real Fabric API). */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
	public static final Event<ClientStopping> CLIENT_STOPPING =
			new Event<>(handlers -> client -> handlers.forEach(handler -> handler.onClientStopping(client)));

	private ClientLifecycleEvents() {}

	public interface ClientStopping {
		void onClientStopping(Minecraft client);
	}
}
