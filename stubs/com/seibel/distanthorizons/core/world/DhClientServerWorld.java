/*
 * Stand-in for Distant Horizons' singleplayer world (not the real mod): one level per server wrapper; a
 * client wrapper joins the level whose server wrapper names it and starts its renderer.
 */
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DhClientServerWorld extends AbstractDhWorld {
	private final Map<IServerLevelWrapper, DhClientServerLevel> levels = new ConcurrentHashMap<>();

	public DhClientServerLevel getOrLoadLevel(ILevelWrapper wrapper) {
		if (wrapper instanceof IServerLevelWrapper server) {
			return this.levels.computeIfAbsent(server, DhClientServerLevel::new);
		}
		DhClientServerLevel level = this.getLevel(wrapper);
		if (level != null && level.getClientLevelWrapper() == null) {
			level.startRenderer((IClientLevelWrapper) wrapper);
		}
		return level;
	}

	public void unloadLevel(ILevelWrapper wrapper) {
		if (wrapper instanceof IServerLevelWrapper server) {
			this.levels.remove(server);
		} else if (this.getLevel(wrapper) != null) {
			this.getLevel(wrapper).stopRenderer();
		}
	}

	@Override
	public DhClientServerLevel getLevel(ILevelWrapper wrapper) {
		for (DhClientServerLevel level : this.levels.values()) {
			if (level.serverLevelWrapper == wrapper || level.serverLevelWrapper.tryGetClientLevelWrapper() == wrapper) {
				return level;
			}
		}
		return null;
	}
}
