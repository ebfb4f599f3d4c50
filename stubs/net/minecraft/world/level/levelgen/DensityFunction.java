/*
 * Stand-in for Minecraft's DensityFunction (not the real game): a density per block, written as a
 * constant number or a minecraft:y_clamped_gradient object.
 */
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface DensityFunction {
	double compute(FunctionContext context);

	/**
	 * Reads only a plain number or a minecraft:y_clamped_gradient object and fails on anything
	 * else, where the game's codec also takes named references and many more function types.
	 */
	Codec<DensityFunction> CODEC = Codec.of(function -> DataResult.success(function.toJson()), json -> {
		if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
			return DataResult.success(new Constant(json.getAsDouble()));
		}
		if (json.isJsonObject() && json.getAsJsonObject().has("type")
				&& "minecraft:y_clamped_gradient".equals(json.getAsJsonObject().get("type").getAsString())) {
			JsonObject o = json.getAsJsonObject();
			return DataResult.success(new YClampedGradient(o.get("from_y").getAsInt(), o.get("to_y").getAsInt(),
					o.get("from_value").getAsDouble(), o.get("to_value").getAsDouble()));
		}
		return DataResult.error(() -> "Unknown density function " + json);
	});

	JsonElement toJson();

	interface FunctionContext {
		int blockX();

		int blockY();

		int blockZ();
	}

	record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}

	record Constant(double value) implements DensityFunction {
		public double compute(FunctionContext context) {
			return this.value;
		}

		public JsonElement toJson() {
			return new JsonPrimitive(this.value);
		}
	}

	record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
		public double compute(FunctionContext context) {
			double t = Math.clamp((context.blockY() - this.fromY) / (double) (this.toY - this.fromY), 0, 1);
			return this.fromValue + t * (this.toValue - this.fromValue);
		}

		public JsonElement toJson() {
			JsonObject o = new JsonObject();
			o.addProperty("type", "minecraft:y_clamped_gradient");
			o.addProperty("from_y", this.fromY);
			o.addProperty("to_y", this.toY);
			o.addProperty("from_value", this.fromValue);
			o.addProperty("to_value", this.toValue);
			return o;
		}
	}
}
