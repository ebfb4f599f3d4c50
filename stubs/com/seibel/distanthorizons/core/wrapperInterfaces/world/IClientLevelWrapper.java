/* Stand-in for Distant Horizons' client level wrapper (not the real mod). */
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.IDhClientLevel;

public interface IClientLevelWrapper extends ILevelWrapper {
	/** The DH level the current world has loaded for this wrapper, or null. */
	default IDhClientLevel getDhLevel() {
		return SharedApi.getAbstractDhWorld() == null ? null : SharedApi.getAbstractDhWorld().getLevel(this);
	}
}
