/* Worldgen side of the mod: registers the layered chunk generator's codec at start. */
package dev.mc3.worldgen;

import dev.mc3.Mc3;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Mc3Worldgen {
	private Mc3Worldgen() {}

	public static void init() {
		Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.fromNamespaceAndPath(Mc3.MOD_ID, "layered"),
				LayeredChunkGenerator.CODEC);
	}
}
