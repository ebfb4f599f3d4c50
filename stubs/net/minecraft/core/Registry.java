/* Stand-in for Minecraft's Registry (not the real game): entries by identifier. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
	private final Map<Identifier, T> entries = new LinkedHashMap<>();

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		registry.entries.put(id, value);
		return value;
	}

	public T getValue(Identifier id) {
		return this.entries.get(id);
	}
}
