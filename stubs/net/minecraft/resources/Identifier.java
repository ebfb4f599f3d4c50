/* Stand-in for Minecraft's Identifier (not the real game): a namespaced name. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
