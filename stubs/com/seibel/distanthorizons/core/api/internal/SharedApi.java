/* Stand-in for Distant Horizons' shared state (not the real mod): the world DH has loaded, set by the host. */
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.world.AbstractDhWorld;

public final class SharedApi {
	private static volatile AbstractDhWorld world;

	private SharedApi() {}

	public static AbstractDhWorld getAbstractDhWorld() {
		return world;
	}

	/** Host side: DH loaded or left a world. */
	public static void setDhWorld(AbstractDhWorld dhWorld) {
		world = dhWorld;
	}
}
