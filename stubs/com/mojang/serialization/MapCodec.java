/* Stand-in for DataFixerUpper's MapCodec (not the real library): decodes and encodes the fields of a JSON object. */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface MapCodec<A> {
	DataResult<JsonObject> encode(A value, JsonObject object);

	/**
	 * decode reads only a Gson JsonObject here, while DataFixerUpper's MapCodec decodes a MapLike
	 * of any DynamicOps.
	 */
	DataResult<A> decode(JsonObject object);

	static <A> MapCodec<A> of(BiFunction<A, JsonObject, DataResult<JsonObject>> encoder,
			Function<JsonObject, DataResult<A>> decoder) {
		return new MapCodec<>() {
			public DataResult<JsonObject> encode(A value, JsonObject object) {
				return encoder.apply(value, object);
			}

			public DataResult<A> decode(JsonObject object) {
				return decoder.apply(object);
			}
		};
	}

	default <B> MapCodec<B> xmap(Function<A, B> to, Function<B, A> from) {
		return of((value, object) -> this.encode(from.apply(value), object), object -> this.decode(object).map(to));
	}

	default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(this, getter);
	}

	default Codec<A> codec() {
		return Codec.of(value -> this.encode(value, new JsonObject()).map(JsonElement.class::cast), json ->
				json.isJsonObject() ? this.decode(json.getAsJsonObject()) : DataResult.error(() -> "Not a map: " + json));
	}
}
