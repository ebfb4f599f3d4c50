/*
 * The DH client level of one slab: the shared ClientLevel, with the slab's minimum Y taken from
 * its server wrapper.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

public final class Mc3SlabClientLevelWrapper implements IClientLevelWrapper
{
	private final ClientLevel level;
	private final Mc3SlabServerLevelWrapper server;

	public Mc3SlabClientLevelWrapper(ClientLevel level, Mc3SlabServerLevelWrapper server)
	{
		this.level = level;
		this.server = server;
	}

	@Override
	public Object getWrappedMcObject()
	{
		return this.level;
	}

	@Override
	public int getMinHeight()
	{
		return this.server.getMinHeight();
	}
}
