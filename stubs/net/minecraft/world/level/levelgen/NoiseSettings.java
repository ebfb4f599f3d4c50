/* Stand-in for Minecraft's NoiseSettings (not the real game): the native noise band. */
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {}
