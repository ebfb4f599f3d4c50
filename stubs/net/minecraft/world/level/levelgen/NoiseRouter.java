/* Stand-in for Minecraft's NoiseRouter (not the real game): only the final density. */
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {}
