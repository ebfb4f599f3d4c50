/* Stand-in for Distant Horizons' server level wrapper (not the real mod). */
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IServerLevelWrapper extends ILevelWrapper {
	IClientLevelWrapper tryGetClientLevelWrapper();
}
