/* A cube's light for the wire: its 2048 nibble bytes, or absent when the cube has none to send. */
package dev.mc3.net.payload;

import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

public record CompactLightLayer(byte @Nullable [] data) {
	private static final CompactLightLayer ABSENT = new CompactLightLayer(null);

	public static CompactLightLayer absent() {
		return ABSENT;
	}

	public static CompactLightLayer from(DataLayer layer) {
		return new CompactLightLayer(layer.getData());
	}
}
