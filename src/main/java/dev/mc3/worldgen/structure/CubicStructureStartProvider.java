/*
 * Where structures start in a cubic level: made from the generator, its registries, its structure
 * placement state and the templates. The stand-in world places no structures, so it starts none.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class CubicStructureStartProvider {
	final LayeredChunkGenerator generator;
	final RegistryAccess registries;
	final ChunkGeneratorStructureState placements;
	final StructureTemplateManager templates;
	final ResourceKey dimension;

	public CubicStructureStartProvider(LayeredChunkGenerator generator, RegistryAccess registries,
			ChunkGeneratorStructureState placements, StructureTemplateManager templates, ResourceKey dimension) {
		this.generator = generator;
		this.registries = registries;
		this.placements = placements;
		this.templates = templates;
		this.dimension = dimension;
	}
}
