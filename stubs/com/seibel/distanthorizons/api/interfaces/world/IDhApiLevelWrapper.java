/* Stand-in for Distant Horizons' level wrapper (not the real mod). */
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
	Object getWrappedMcObject();

	int getMinHeight();
}
