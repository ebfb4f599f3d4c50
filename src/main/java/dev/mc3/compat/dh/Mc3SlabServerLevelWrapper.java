/*
 * The DH server level of one slab of a level: DH sees the shared ServerLevel with the slab's
 * minimum Y, so it keeps a separate level, store and generator for each slab.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.server.level.ServerLevel;

public final class Mc3SlabServerLevelWrapper implements IServerLevelWrapper
{
	private final ServerLevel level;
	private final int slab;
	private final int minY;
	private volatile Mc3SlabClientLevelWrapper clientWrapper;

	public Mc3SlabServerLevelWrapper(ServerLevel level, int slab, int minY)
	{
		this.level = level;
		this.slab = slab;
		this.minY = minY;
	}

	@Override
	public Object getWrappedMcObject()
	{
		return this.level;
	}

	@Override
	public int getMinHeight()
	{
		return this.minY;
	}

	public void setClientWrapper(Mc3SlabClientLevelWrapper clientWrapper)
	{
		this.clientWrapper = clientWrapper;
	}

	@Override
	public IClientLevelWrapper tryGetClientLevelWrapper()
	{
		return this.clientWrapper;
	}

	@Override
	public String toString()
	{
		return this.level.dimension().identifier() + " slab " + this.slab;
	}
}
