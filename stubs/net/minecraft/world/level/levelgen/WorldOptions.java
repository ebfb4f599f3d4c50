/* Stand-in for Minecraft's WorldOptions (not the real game): the world seed. */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {}
