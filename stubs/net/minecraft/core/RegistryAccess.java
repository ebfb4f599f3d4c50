/* Stand-in for Minecraft's RegistryAccess (not the real game): the registries of a level, empty here. */
package net.minecraft.core;

public final class RegistryAccess {}
