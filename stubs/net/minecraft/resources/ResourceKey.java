/* Stand-in for Minecraft's ResourceKey (not the real game): a level's name. */
package net.minecraft.resources;

public record ResourceKey(String identifier) {}
