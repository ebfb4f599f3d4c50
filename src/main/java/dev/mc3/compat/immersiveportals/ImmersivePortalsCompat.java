/* Immersive Portals compatibility: init looks through the loader for the Immersive Portals mod and logs when it is present. */
package dev.mc3.compat.immersiveportals;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

public final class ImmersivePortalsCompat {
	public static final String MOD_ID = "immersive_portals";

	private ImmersivePortalsCompat() {}

	public static void init() {
		if (FabricLoader.getInstance().isModLoaded(MOD_ID))
			Mc3.LOGGER.info("Immersive Portals detected");
	}
}
