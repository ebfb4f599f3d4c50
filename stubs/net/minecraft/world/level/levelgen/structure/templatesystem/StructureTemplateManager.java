/* Stand-in for Minecraft's StructureTemplateManager (not the real game): no templates. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public final class StructureTemplateManager {}
