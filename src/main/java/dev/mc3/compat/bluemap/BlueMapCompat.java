/* BlueMap compatibility: init looks through the loader for the BlueMap mod and logs when it is present. */
package dev.mc3.compat.bluemap;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

public final class BlueMapCompat {
	public static final String MOD_ID = "bluemap";

	private BlueMapCompat() {}

	public static void init() {
		if (FabricLoader.getInstance().isModLoaded(MOD_ID))
			Mc3.LOGGER.info("BlueMap detected");
	}
}
