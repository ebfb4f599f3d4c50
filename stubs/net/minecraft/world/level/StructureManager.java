/* Stand-in for Minecraft's StructureManager (not the real game): a level's structure lookups; the stand-in world has no structures. */
package net.minecraft.world.level;

public final class StructureManager {}
