/*
 * How a layer's generator band sits in the world: LEGACY_CLIPPED and TRANSLATED shift the native
 * band to the layer's floor (clipped ones generate at most the native height), ABSOLUTE generates at
 * world Y unchanged.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum LayerVerticalMode implements StringRepresentable {
	LEGACY_CLIPPED("legacy_clipped"),
	TRANSLATED("translated"),
	ABSOLUTE("absolute");

	public static final Codec<LayerVerticalMode> CODEC = StringRepresentable.fromEnum(LayerVerticalMode::values);

	private final String name;

	LayerVerticalMode(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return this.name;
	}
}
