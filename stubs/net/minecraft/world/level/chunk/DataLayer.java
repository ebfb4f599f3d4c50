/* Stand-in for Minecraft's DataLayer (not the real game): a cube's 4096 light values, a nibble each. */
package net.minecraft.world.level.chunk;

public final class DataLayer {
	private final byte[] data;

	public DataLayer(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}
}
