/* Stand-in for the Fabric loader's ModContainer, its metadata and version (not the real loader). */
package net.fabricmc.loader.api;

public record ModContainer(Metadata getMetadata) {
	public record Metadata(Version getVersion) {}

	public record Version(String getFriendlyString) {}
}
