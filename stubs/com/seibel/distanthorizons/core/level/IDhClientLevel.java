/* Stand-in for Distant Horizons' client level (not the real mod). */
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public interface IDhClientLevel {
	IClientLevelWrapper getClientLevelWrapper();
}
