/* A layer's generation rules; nothing is configurable yet, so every layer gets the defaults. */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;

public record LayerRules() {
	public static final LayerRules DEFAULT = new LayerRules();
	public static final Codec<LayerRules> CODEC = Codec.unit(DEFAULT);
}
