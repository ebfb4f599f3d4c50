/* Stand-in for Distant Horizons' wrapper of a Minecraft client level (not the real mod): one per level. */
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientLevelWrapper implements IClientLevelWrapper {
	private static final Map<ClientLevel, ClientLevelWrapper> WRAPPERS = new ConcurrentHashMap<>();

	private final ClientLevel level;

	private ClientLevelWrapper(ClientLevel level) {
		this.level = level;
	}

	public static IClientLevelWrapper getWrapper(ClientLevel level) {
		return WRAPPERS.computeIfAbsent(level, ClientLevelWrapper::new);
	}

	@Override
	public Object getWrappedMcObject() {
		return this.level;
	}

	@Override
	public int getMinHeight() {
		return this.level.getMinY();
	}
}
