/* The client entry point named in fabric.mod.json: starts the DH height slabs. */
package dev.mc3;

import dev.mc3.compat.dh.DhSlabClient;

import net.fabricmc.api.ClientModInitializer;

public final class Mc3Client implements ClientModInitializer
{
	@Override
	public void onInitializeClient()
	{
		DhSlabClient.init();
	}
}
