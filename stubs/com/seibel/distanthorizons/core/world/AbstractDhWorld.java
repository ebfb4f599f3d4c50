/* Stand-in for Distant Horizons' world (not the real mod): the DH levels loaded for level wrappers. */
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public abstract class AbstractDhWorld {
	/** The level loaded for the wrapper, or null. */
	public abstract DhClientServerLevel getLevel(ILevelWrapper wrapper);
}
