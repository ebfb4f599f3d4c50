/* Stand-in for Distant Horizons' save-structure override (not the real mod): where a level's LOD data is kept. */
package com.seibel.distanthorizons.api.interfaces.override.levelHandling;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.File;

public interface IDhApiSaveStructure {
	File overrideFilePath(File currentFilePath, IDhApiLevelWrapper levelWrapper);
}
