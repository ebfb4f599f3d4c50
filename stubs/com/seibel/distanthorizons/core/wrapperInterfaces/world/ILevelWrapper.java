/* Stand-in for Distant Horizons' level wrapper (not the real mod). */
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface ILevelWrapper extends IDhApiLevelWrapper {}
