/* Stand-in for Minecraft's HolderLookup (not the real game): registries that hand codecs their format unchanged. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
	interface Provider {
		default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
			return ops;
		}
	}
}
