/*
 * Stand-in for Distant Horizons' singleplayer world (not the real mod): one level per server wrapper,
 * announced to the level load and unload listeners; a client wrapper joins the level whose server
 * wrapper names it and starts its renderer.
 */
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one level per server wrapper, made and announced to load listeners on first request; a
 * client wrapper finds the level whose server wrapper returns it from tryGetClientLevelWrapper,
 * starting its renderer when none is attached and stopping it on unload.
 */
public class DhClientServerWorld extends AbstractDhWorld {
	private final Map<IServerLevelWrapper, DhClientServerLevel> levels = new ConcurrentHashMap<>();

	public DhClientServerLevel getOrLoadLevel(ILevelWrapper wrapper) {
		if (wrapper instanceof IServerLevelWrapper server) {
			DhClientServerLevel loaded = this.levels.get(server);
			if (loaded == null) {
				loaded = new DhClientServerLevel(server);
				this.levels.put(server, loaded);
				var event = new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(server));
				DhApiEventRegister.listeners(DhApiLevelLoadEvent.class).forEach(listener -> listener.onLevelLoad(event));
			}
			return loaded;
		}
		DhClientServerLevel level = this.getLevel(wrapper);
		if (level != null && level.getClientLevelWrapper() == null) {
			level.startRenderer((IClientLevelWrapper) wrapper);
		}
		return level;
	}

	public void unloadLevel(ILevelWrapper wrapper) {
		if (wrapper instanceof IServerLevelWrapper server) {
			if (this.levels.remove(server) != null) {
				var event = new DhApiEventParam<>(new DhApiLevelUnloadEvent.EventParam(server));
				DhApiEventRegister.listeners(DhApiLevelUnloadEvent.class).forEach(listener -> listener.onLevelUnload(event));
			}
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
