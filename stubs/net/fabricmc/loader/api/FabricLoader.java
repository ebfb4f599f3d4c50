/*
 * Stand-in for the Fabric loader's FabricLoader (not the real loader). The mods it knows and the
 * config folder are set by whoever plays the loader (the example, a test).
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
	private volatile Path configDir = Path.of("config");

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getConfigDir() {
		return configDir;
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	/** Loader side: where config files live. */
	public void setConfigDir(Path dir) {
		configDir = dir;
	}

	/** Loader side: a mod found in the mods folder; a null version removes it. */
	public void setMod(String id, String version) {
		if (version == null) mods.remove(id);
		else mods.put(id, new ModContainer(new ModContainer.Metadata(new ModContainer.Version(version))));
	}
}
