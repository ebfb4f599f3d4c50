/* Stand-in for Distant Horizons' direction enum (not the real mod): the four sides with their unit normals. */
package com.seibel.distanthorizons.core.enums;

public enum EDhDirection {
	NORTH(0, -1), SOUTH(0, 1), WEST(-1, 0), EAST(1, 0);

	public static final EDhDirection[] CARDINAL_COMPASS = values();

	public final Normal normal;

	EDhDirection(int x, int z) {
		this.normal = new Normal(x, 0, z);
	}

	public EDhDirection opposite() {
		return values()[this.ordinal() ^ 1];
	}

	public static final class Normal {
		public final int x;
		public final int y;
		public final int z;

		Normal(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
