/* Stand-in for DataFixerUpper's Codec (not the real library): decodes and encodes values over Gson JSON. */
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
	DataResult<JsonElement> encodeJson(A value);

	DataResult<A> decodeJson(JsonElement json);

	static <A> Codec<A> of(Function<A, DataResult<JsonElement>> encoder, Function<JsonElement, DataResult<A>> decoder) {
		return new Codec<>() {
			public DataResult<JsonElement> encodeJson(A value) {
				return encoder.apply(value);
			}

			public DataResult<A> decodeJson(JsonElement json) {
				return decoder.apply(json);
			}
		};
	}

	Codec<Boolean> BOOL = of(value -> DataResult.success(new JsonPrimitive(value)), json ->
			json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()
					? DataResult.success(json.getAsBoolean()) : DataResult.error(() -> "Not a boolean: " + json));
	Codec<String> STRING = of(value -> DataResult.success(new JsonPrimitive(value)), json ->
			json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
					? DataResult.success(json.getAsString()) : DataResult.error(() -> "Not a string: " + json));
	Codec<Double> DOUBLE = of(value -> DataResult.success(new JsonPrimitive(value)), json ->
			json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
					? DataResult.success(json.getAsDouble()) : DataResult.error(() -> "Not a number: " + json));
	/**
	 * A whole-numbered double is required, so 1.5 is an error in this stub, whereas
	 * DataFixerUpper's INT takes the number's intValue and truncates 1.5 to 1.
	 */
	Codec<Integer> INT = of(value -> DataResult.success(new JsonPrimitive(value)), json -> DOUBLE.decodeJson(json)
			.flatMap(value -> value == Math.rint(value)
					? DataResult.success(value.intValue()) : DataResult.error(() -> "Not an integer: " + value)));

	static Codec<Integer> intRange(int min, int max) {
		return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
				: DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
	}

	static <A> Codec<A> unit(A value) {
		return of(ignored -> DataResult.success(new JsonObject()), ignored -> DataResult.success(value));
	}

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
		@SuppressWarnings("unchecked")
		DataResult<T> encoded = (DataResult<T>) this.encodeJson(value);
		return encoded;
	}

	/**
	 * The ops argument is ignored and the input is cast to a Gson element, so this stub reads only
	 * JsonOps input, whereas DataFixerUpper's Codec decodes through any DynamicOps.
	 */
	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return this.decodeJson((JsonElement) input);
	}

	default <B> Codec<B> flatXmap(Function<A, DataResult<B>> to, Function<B, DataResult<A>> from) {
		return of(value -> from.apply(value).flatMap(this::encodeJson), json -> this.decodeJson(json).flatMap(to));
	}

	default Codec<A> validate(Function<A, DataResult<A>> check) {
		return this.flatXmap(check, check);
	}

	default Codec<List<A>> listOf() {
		return of(values -> {
			JsonArray array = new JsonArray();
			for (A value : values) {
				DataResult<JsonElement> encoded = this.encodeJson(value);
				if (encoded.isError()) {
					return encoded;
				}
				array.add(encoded.getOrThrow());
			}
			return DataResult.success(array);
		}, json -> {
			if (!json.isJsonArray()) {
				return DataResult.error(() -> "Not a list: " + json);
			}
			List<A> values = new ArrayList<>();
			for (JsonElement element : json.getAsJsonArray()) {
				DataResult<A> decoded = this.decodeJson(element);
				if (decoded.isError()) {
					return decoded.map(ignored -> values);
				}
				values.add(decoded.getOrThrow());
			}
			return DataResult.success(List.copyOf(values));
		});
	}

	default MapCodec<A> fieldOf(String name) {
		return MapCodec.of((value, object) -> this.encodeJson(value).map(json -> {
			object.add(name, json);
			return object;
		}), object -> object.has(name) ? this.decodeJson(object.get(name))
				: DataResult.error(() -> "No key " + name + " in " + object));
	}

	default MapCodec<Optional<A>> optionalFieldOf(String name) {
		return MapCodec.of((value, object) -> value.isEmpty() ? DataResult.success(object)
				: this.fieldOf(name).encode(value.get(), object), object -> object.has(name)
				? this.decodeJson(object.get(name)).map(Optional::of) : DataResult.success(Optional.empty()));
	}

	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		return this.optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
				value -> value.equals(defaultValue) ? Optional.empty() : Optional.of(value));
	}
}
