/* Stand-in for Distant Horizons' block state wrapper (not the real mod). */
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

public interface IBlockStateWrapper {
	boolean isAir();

	boolean isSolid();

	boolean isLiquid();

	int getMaterialId();

	String getSerialString();
}
