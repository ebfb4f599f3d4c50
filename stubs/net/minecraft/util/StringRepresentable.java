/* Stand-in for Minecraft's StringRepresentable (not the real game): enums written by their serialized names. */
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.function.Supplier;

public interface StringRepresentable {
	String getSerializedName();

	static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
		return Codec.STRING.flatXmap(name -> Arrays.stream(values.get())
				.filter(value -> value.getSerializedName().equals(name)).findFirst()
				.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown element name: " + name)),
				value -> DataResult.success(value.getSerializedName()));
	}
}
