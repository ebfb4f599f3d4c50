/*
 * Keeps each slab's Distant Horizons data apart: a level wrapper whose window starts at minY saves
 * under "slab_<minY>" inside the folder DH chose.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.interfaces.override.levelHandling.IDhApiSaveStructure;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.File;

public final class DhSlabSaveStructure implements IDhApiSaveStructure {
	@Override
	public File overrideFilePath(File currentFilePath, IDhApiLevelWrapper levelWrapper) {
		return new File(currentFilePath, "slab_" + levelWrapper.getMinHeight());
	}
}
