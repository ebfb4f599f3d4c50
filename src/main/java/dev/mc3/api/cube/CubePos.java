/* A cube's position: chunk X and Z, and the cube Y of its 16-block row. */
package dev.mc3.api.cube;

public record CubePos(int x, int y, int z) {
	public static CubePos of(int x, int y, int z) {
		return new CubePos(x, y, z);
	}
}
