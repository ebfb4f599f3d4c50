/* Stand-in for Minecraft's ChunkGeneratorStructureState (not the real game): the structure placement state of a generator; none here. */
package net.minecraft.world.level.chunk;

public final class ChunkGeneratorStructureState {}
