/* Stand-in for Minecraft's BiomeSource (not the real game): one fixed biome by name. */
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public record BiomeSource(String biome) {
	/**
	 * Decoding here ignores "type", while Minecraft's codec dispatches on it across many source
	 * kinds.
	 */
	public static final Codec<BiomeSource> CODEC = Codec.of(source -> {
		JsonObject o = new JsonObject();
		o.addProperty("type", "minecraft:fixed");
		o.addProperty("biome", source.biome);
		return DataResult.success((JsonElement) o);
	}, json -> json.isJsonObject() && json.getAsJsonObject().has("biome")
			? DataResult.success(new BiomeSource(json.getAsJsonObject().get("biome").getAsString()))
			: DataResult.error(() -> "Only a fixed biome source is known here: " + json));
}
