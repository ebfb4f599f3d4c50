/* Stand-in for Distant Horizons' block material enum (not the real mod); the index is the ordinal. */
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiBlockMaterial {
	UNKNOWN, LEAVES, STONE, WOOD;

	public static EDhApiBlockMaterial getFromIndex(int index) {
		return index >= 0 && index < values().length ? values()[index] : UNKNOWN;
	}
}
