/* Stand-in for Minecraft's PalettedContainerFactory (not the real game): made from the registries, holds nothing more. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.RegistryAccess;

public final class PalettedContainerFactory {
	private PalettedContainerFactory() {}

	public static PalettedContainerFactory create(RegistryAccess registries) {
		return new PalettedContainerFactory();
	}
}
