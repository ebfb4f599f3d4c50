/* Stand-in for Minecraft's BlockState (not the real game): a block by name; air and water do not block motion. */
package net.minecraft.world.level.block.state;

public record BlockState(String name) {
	public static final BlockState AIR = new BlockState("minecraft:air");

	public boolean isAir() {
		return this.name.endsWith(":air");
	}

	public boolean blocksMotion() {
		return !this.isAir() && !this.name.endsWith(":water");
	}
}
