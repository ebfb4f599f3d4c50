/*
 * Checks the layer stack's JSON decoding and the Y arithmetic of layers. The chunk generator codec
 * registered under the mod's layered id decodes a two-layer stack, and malformed stacks are
 * rejected. Translated and repeating layers map world Y to generator Y, and a repeating layer
 * repeats its water too. The generation fingerprint changes with max_y but not with
 * far_lod_presence.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.mc3.Mc3;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.junit.jupiter.api.Test;

class LayerTest {
	static String layer(int minY, int maxY, String extra) {
		// This is the same gradient ground as in FarLodGenerationTest, solid below Y 64 of the
		// band -64..319, but with sea level 63, just under the ground top.
		return "{\"min_y\":" + minY + ",\"max_y\":" + maxY + extra + ",\"settings\":{\"noise\":{\"min_y\":-64,\"height\":384},"
				+ "\"default_block\":\"minecraft:stone\",\"sea_level\":63,\"noise_router\":{\"final_density\":"
				+ "{\"type\":\"minecraft:y_clamped_gradient\",\"from_y\":0,\"to_y\":128,\"from_value\":1,\"to_value\":-1}}},"
				+ "\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}";
	}

	static DataResult<List<Layer>> stack(String... layers) {
		return Layer.STACK_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("[" + String.join(",", layers) + "]"));
	}

	@Test
	void registeredGeneratorDecodesItsLayerStack() {
		Mc3Worldgen.init();
		var codec = BuiltInRegistries.CHUNK_GENERATOR.getValue(Identifier.fromNamespaceAndPath(Mc3.MOD_ID, "layered"));
		// The second layer starts right above the first (320 follows 319) and is the primary, so
		// primaryLayerIndex must be 1.
		ChunkGenerator generator = codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"layers\":["
				+ layer(-64, 319, "") + "," + layer(320, 703, ",\"primary\":true,\"vertical_mode\":\"translated\"") + "]}"))
				.getOrThrow();
		LayeredChunkGenerator layered = (LayeredChunkGenerator) generator;
		assertEquals(1, layered.primaryLayerIndex());
		assertEquals(LayerVerticalMode.TRANSLATED, layered.layers().get(1).verticalMode());
		// The upper layer's gradient is shifted by 384, so its ground ends at 384 + 64.
		assertEquals(448, layered.getBaseHeight(0, 0));
	}

	@Test
	void stackChecksOrderPrimariesAndLayers() {
		// Accepted: two adjacent ascending layers. Rejected in turn: a shared Y 63, descending
		// order, two primaries, an empty stack, min_y above max_y, a repeat extension on a layer
		// without translated mode, and the later min_y key of -40000000, which is out of range.
		assertTrue(stack(layer(0, 63, ""), layer(64, 127, "")).result().isPresent());
		assertTrue(stack(layer(0, 63, ""), layer(63, 127, "")).isError());
		assertTrue(stack(layer(64, 127, ""), layer(0, 63, "")).isError());
		assertTrue(stack(layer(0, 63, ",\"primary\":true"), layer(64, 127, ",\"primary\":true")).isError());
		assertTrue(stack().isError());
		assertTrue(stack(layer(10, 9, "")).isError());
		assertTrue(stack(layer(0, 63, ",\"vertical_extension\":\"repeat\"")).isError());
		assertTrue(stack(layer(0, 63, ",\"min_y\":-40000000")).isError());
		// A missing noise band or density type is a decode error.
		assertTrue(stack(layer(0, 63, "").replace("\"noise\":", "\"band\":")).isError());
		assertTrue(stack(layer(0, 63, "").replace("\"type\":\"minecraft:y_clamped", "\"kind\":\"minecraft:y_clamped")).isError());
	}

	@Test
	void yConversionsAndRepeatedBand() {
		// The band -64..319 is translated up to 320..1471, three band heights or 1152 blocks, with
		// a shift of 320 - (-64) = 384.
		Layer layer = stack(layer(320, 1471, ",\"vertical_mode\":\"translated\",\"vertical_extension\":\"repeat\""))
				.getOrThrow().getFirst();
		assertEquals(384, layer.shift());
		// World Y 400 is generator Y 400 - 384 = 16, and the layer has 1152 / 16 = 72 cubes,
		// checked as 72 - 52 = 20.
		assertEquals(16, layer.generatorY(400));
		assertEquals(20, layer.cubeCount() - 52);
		assertTrue(layer.repeatsNativeBand());
		// repeatBandY maps by the offset from the layer bottom: 400 is 80 above 320, giving -64 +
		// 80 = 16, and 320 maps to the band floor -64; the end section 20 is 320 / 16, just above
		// the band top Y 319.
		assertEquals(16, layer.repeatBandY(400));
		assertEquals(-64, layer.repeatBandY(320));
		assertEquals(20, layer.repeatBandEndSectionY());
		// Layer -70..0 is shifted by -70 - (-64) = -6, and a quart shift of -2 shows flooring: -6
		// / 4 = -1.5 becomes -2, not -1.
		assertEquals(-2, stack(layer(-70, 0, "")).getOrThrow().getFirst().shiftQuart());
		assertThrows(IllegalArgumentException.class, () -> layer.minWritableY(19));
	}

	@Test
	void repeatingLayerRepeatsItsSeaAndEncodesWholeNumbers() {
		// Native band 0..127, ground below Y 64, sea below 70; the layer starts at 1024.
		Layer repeating = stack(layer(1024, 1535, ",\"vertical_mode\":\"translated\",\"vertical_extension\":\"repeat\"")
				.replace("\"min_y\":-64,\"height\":384", "\"min_y\":0,\"height\":128").replace("\"sea_level\":63", "\"sea_level\":70"))
				.getOrThrow().getFirst();
		LayeredChunkGenerator generator = new LayeredChunkGenerator(List.of(repeating));
		// Y 1090 is band Y 66 (1090 - 1024), above the ground top 63 and below sea level 70, so it
		// is water; 128 blocks higher, one band repeat later, it is band Y 66 again.
		assertEquals("minecraft:water", generator.terrainBlock(0, 0, 1090, 0).name());
		assertEquals("minecraft:water", generator.terrainBlock(0, 0, 1090 + 128, 0).name());
		// min_y must encode as the integer 1024, not as 1024.0.
		assertEquals("1024", Layer.CODEC.encodeStart(JsonOps.INSTANCE, repeating).getOrThrow().getAsJsonObject().get("min_y").toString());
	}

	@Test
	void fingerprintIsStableAndIgnoresFarLodPresence() {
		HolderLookup.Provider registries = new HolderLookup.Provider() {};
		String plain = stack(layer(0, 63, "")).getOrThrow().getFirst().generationFingerprint(registries);
		// Adding far_lod_presence leaves the fingerprint unchanged, while raising max_y from 63 to
		// 64 changes it; the value is v2: followed by 64 lowercase hex digits.
		assertEquals(plain, stack(layer(0, 63, ",\"far_lod_presence\":1.0")).getOrThrow().getFirst()
				.generationFingerprint(registries));
		assertNotEquals(plain, stack(layer(0, 64, "")).getOrThrow().getFirst().generationFingerprint(registries));
		assertTrue(plain.matches("v2:[0-9a-f]{64}"));
	}
}
