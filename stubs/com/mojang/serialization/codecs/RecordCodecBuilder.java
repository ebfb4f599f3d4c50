/* Stand-in for DataFixerUpper's RecordCodecBuilder (not the real library): a record codec from its field codecs. */
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
	private final MapCodec<F> field;
	private final Function<O, F> getter;

	public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
		this.field = field;
		this.getter = getter;
	}

	public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
		return builder.apply(new Instance<>());
	}

	public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
	}

	public static final class Instance<O> {
		/**
		 * Only a nine-field group exists in this stub; DataFixerUpper offers group overloads for
		 * one to sixteen fields.
		 */
		public <T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(
				RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
				RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
				RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9) {
			return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
		}
	}

	public record P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9>(List<RecordCodecBuilder<O, ?>> fields) {
		@SuppressWarnings("unchecked")
		public Codec<O> apply(Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
			return MapCodec.<O>of((value, object) -> {
				for (RecordCodecBuilder<O, ?> field : this.fields) {
					DataResult<JsonObject> encoded = field.encodeFrom(value, object);
					if (encoded.isError()) {
						return encoded;
					}
				}
				return DataResult.success(object);
			}, object -> {
				Object[] v = new Object[this.fields.size()];
				for (int i = 0; i < v.length; i++) {
					DataResult<?> decoded = this.fields.get(i).field.decode(object);
					if (decoded.isError()) {
						return decoded.map(ignored -> null);
					}
					v[i] = decoded.getOrThrow();
				}
				return DataResult.success(function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4],
						(T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
			}).codec();
		}
	}

	private DataResult<JsonObject> encodeFrom(O value, JsonObject object) {
		return this.field.encode(this.getter.apply(value), object);
	}
}
