/* Stand-in for Distant Horizons' client level wrapper (not the real mod). */
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IClientLevelWrapper extends ILevelWrapper {}
