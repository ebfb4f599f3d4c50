/* Stand-in for Minecraft's WorldGenSettings (not the real game): the world options. */
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {}
