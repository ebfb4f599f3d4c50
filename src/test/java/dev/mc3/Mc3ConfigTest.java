/*
 * Checks config loading from the Fabric config directory: a legacy file is upgraded to the current
 * version and backed up, a missing file gets defaults, and a file that cannot be read leaves the
 * loaded config as it was.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3ConfigTest {
	@Test
	void legacyFileIsUpgradedBackedUpAndResavedWithUnknownKeys(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("mc3.json");
		// Two legacy keys are renamed, unifiedGeneration set to false selects the deferred band
		// mode, and someOtherMod is a key the config does not know.
		Files.writeString(file, "{\"maxActiveLayerGenerations\": 3, \"farLodRadius\": 300, \"unifiedGeneration\": false, \"someOtherMod\": 5}");
		FabricLoader.getInstance().setConfigDir(dir);
		Mc3Config.load();
		assertEquals(3, Mc3Config.get().generationConcurrency);
		assertEquals(300, Mc3Config.get().farTerrainDistance);
		assertEquals(Mc3Config.MODE_DEFERRED_BAND, Mc3Config.get().generationMode());
		// The file as it was before the upgrade is kept beside it as a version 1 backup.
		assertTrue(Files.exists(dir.resolve("mc3.json.v1.bak")));
		JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(Mc3Config.CONFIG_VERSION, saved.get("configVersion").getAsInt());
		assertEquals(5, saved.get("someOtherMod").getAsInt());
		assertTrue(!saved.has("maxActiveLayerGenerations") && !saved.has("farLodRadius"));
	}

	@Test
	void missingFileWritesDefaultsAndABrokenFileKeepsThePreviousConfig(@TempDir Path dir) throws Exception {
		FabricLoader.getInstance().setConfigDir(dir);
		Mc3Config.load();
		assertTrue(Files.isRegularFile(dir.resolve("mc3.json")));
		Mc3Config before = Mc3Config.get();
		// A JSON array in place of an object fails to load, so the earlier config must stay equal.
		Files.writeString(dir.resolve("mc3.json"), "[1, 2]");
		Mc3Config.load();
		assertEquals(before, Mc3Config.get());
	}
}
