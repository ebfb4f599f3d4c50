/* C2ME compatibility: init looks through the loader for the C2ME mod and logs when it is present. */
package dev.mc3.compat;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

public final class C2MECompat {
	public static final String MOD_ID = "c2me";

	private C2MECompat() {}

	public static void init() {
		if (FabricLoader.getInstance().isModLoaded(MOD_ID))
			Mc3.LOGGER.info("C2ME detected");
	}
}
