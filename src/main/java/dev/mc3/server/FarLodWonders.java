/*
 * Sources of far terrain that the layer probes cannot see, such as tall structures: each names the
 * extra cube spans a column needs. PROVIDERS holds the registered sources; none by default.
 */
package dev.mc3.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

interface FarLodWonders {
	List<FarLodWonders> PROVIDERS = new CopyOnWriteArrayList<>();

	/** Inclusive {bottomCube, topCube} pairs the column at chunk cx, cz also needs. */
	int[][] extraCubes(ServerLevel level, int cx, int cz);
}
