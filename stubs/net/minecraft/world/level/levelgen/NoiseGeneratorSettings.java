/*
 * Stand-in for Minecraft's NoiseGeneratorSettings (not the real game): the noise band, default
 * block, sea level and final density, always written inline.
 */
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, int seaLevel,
		NoiseRouter noiseRouter) {
	/**
	 * The game's holder codec also accepts a registry id naming the settings, and its record holds
	 * more fields, such as surface rules; this stub handles only the inline object.
	 */
	public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = Codec.of(holder -> {
		NoiseGeneratorSettings settings = holder.value();
		JsonObject noise = new JsonObject();
		noise.addProperty("min_y", settings.noiseSettings.minY());
		noise.addProperty("height", settings.noiseSettings.height());
		JsonObject router = new JsonObject();
		router.add("final_density", settings.noiseRouter.finalDensity().toJson());
		JsonObject o = new JsonObject();
		o.add("noise", noise);
		o.addProperty("default_block", settings.defaultBlock.name());
		o.addProperty("sea_level", settings.seaLevel);
		o.add("noise_router", router);
		return DataResult.success((JsonElement) o);
	}, json -> {
		if (!json.isJsonObject()) {
			return DataResult.error(() -> "Noise settings must be written inline here: " + json);
		}
		JsonObject o = json.getAsJsonObject();
		JsonObject noise = o.getAsJsonObject("noise");
		if (noise == null) {
			return DataResult.error(() -> "No key noise in " + o);
		}
		return DensityFunction.CODEC.decodeJson(o.getAsJsonObject("noise_router").get("final_density"))
				.map(density -> Holder.direct(new NoiseGeneratorSettings(
						new NoiseSettings(noise.get("min_y").getAsInt(), noise.get("height").getAsInt()),
						new BlockState(o.get("default_block").getAsString()), o.get("sea_level").getAsInt(),
						new NoiseRouter(density))));
	});
}
