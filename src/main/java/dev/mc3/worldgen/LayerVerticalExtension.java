/* What a layer taller than its native band does above that band: keep evaluating, or repeat the band. */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum LayerVerticalExtension implements StringRepresentable {
	EVALUATE("evaluate"),
	REPEAT("repeat");

	public static final Codec<LayerVerticalExtension> CODEC = StringRepresentable.fromEnum(LayerVerticalExtension::values);

	private final String name;

	LayerVerticalExtension(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return this.name;
	}
}
