/*
 * Checks far-LOD terrain generation on a two-layer world whose ground tops are known. Columns
 * taken from a ring-ordered plan go through submit into a shared queue as voxel cubes, a direct
 * probeCubes call builds cubes below the primary layer, and close ends both paths. A second test
 * runs the pure helpers: choosing a radius from a setting or a JSON string, cube masks of content
 * ranges, the heading-biased disc order, and a large plan taken to its end.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class FarLodGenerationTest {
	/** A layer whose ground is the noise band's lowest 128 blocks. */
	static String layer(int minY, int maxY, String extra) {
		// The gradient falls linearly from 1 at Y 0 to -1 at Y 128 and is clamped outside that
		// span, so density is positive below Y 64: stone fills the band from -64 up to 63, with
		// the sea level set at the band's floor.
		return "{\"min_y\":" + minY + ",\"max_y\":" + maxY + extra + ",\"settings\":{\"noise\":{\"min_y\":-64,\"height\":384},"
				+ "\"default_block\":\"minecraft:stone\",\"sea_level\":-64,\"noise_router\":{\"final_density\":"
				+ "{\"type\":\"minecraft:y_clamped_gradient\",\"from_y\":0,\"to_y\":128,\"from_value\":1,\"to_value\":-1}}},"
				+ "\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}";
	}

	/** Ground up to Y 64 in the primary layer, and up to Y -320 in a translated layer below it. */
	static ServerLevel level() {
		// Layers are listed bottom-up, since LayerTest shows a descending stack is an error; the
		// lower layer spans -448..-65, exactly the band's 384 blocks, so its translation shifts
		// the band down by 384.
		List<Layer> layers = Layer.STACK_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("["
				+ layer(-448, -65, ",\"vertical_mode\":\"translated\"") + "," + layer(-64, 319, ",\"primary\":true") + "]"))
				.getOrThrow();
		ServerLevel level = new ServerLevel("mc3:far", new LayeredChunkGenerator(layers));
		new MinecraftServer().addLevel(level);
		// Sections -28 to 19 cover Y -448 (-28 * 16) to 319 (19 * 16 + 15), which is the whole
		// stack.
		level.setSectionRange(-28, 19);
		return level;
	}

	@Test
	void plannedColumnsAreGeneratedIntoVoxyCubesOnBothPaths() throws Exception {
		FarLodGeneration generation = FarLodGeneration.create(level()).orElseThrow();
		// Runnable::run as the executor runs planning work on the calling thread; the 2 here is
		// the disc radius that the count check below expects.
		FarLodPlan plan = FarLodPlan.build(0, 0, 2, 1, 0, 0.4, Runnable::run);
		ConcurrentLinkedQueue<FarLodGeneration.ColumnResult> sink = new ConcurrentLinkedQueue<>();
		int submitted = 0;
		// Each ready column is submitted once, and the count must equal the disc of radius 2, so
		// the plan neither skips nor repeats a column.
		while (plan.ready()) {
			long column = plan.take();
			// The near view of radius 0 at cube 100 leaves every cube of these columns far.
			assertTrue(generation.submit(new FarLodGeneration.ColumnRequest(column, 7, 100, 100, 100, 0, 0, () -> false), sink));
			submitted++;
		}
		assertEquals(FarLodRingOrder.discColumns(2), submitted);
		// Columns are generated away from this thread into the concurrent queue, so the test polls
		// every 10 ms for up to 30 seconds instead of assuming they are complete.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (sink.size() < submitted && System.nanoTime() < deadline) Thread.sleep(10);
		assertEquals(submitted, sink.size());
		for (FarLodGeneration.ColumnResult result : sink) {
			assertFalse(result.failed());
			assertEquals(7, result.epoch());
			// The surface window holds the primary ground's top cube, 48..63, stone and unlit.
			VoxyIngestPayload top = result.cubes().stream().filter(cube -> cube.cubePos().y() == 3).findFirst().orElseThrow();
			// The cube's x equals the column's unpacked x, so columns and cubes share one
			// horizontal grid.
			assertEquals(FarLodPlanner.unpackX(result.column()), top.cubePos().x());
			assertNotNull(top.skyLight().data());
			// In a 2048-byte nibble array, the usual light layout for a 16-block cube, byte 2047
			// is the last; it must be 0 because this top ground cube is buried stone.
			assertEquals(0, top.skyLight().data()[2047]);
		}

		// A clip below the primary layer is built bottom-up, from the lower layer's ground.
		List<LayeredChunkGenerator.GeneratedFullCube> cubes = generation.probeCubes(1, 1, -30, -10, () -> false).get(30, TimeUnit.SECONDS);
		// The lower layer's ground ends at Y -320, so its top ground cube is -21 (Y -336..-321);
		// every returned cube lies in the clip -30..-10, no higher than -21, and none is all air.
		assertTrue(cubes.stream().anyMatch(cube -> cube.position().y() == -21));
		assertTrue(cubes.stream().allMatch(cube -> cube.position().y() >= -30 && cube.position().y() <= -21 && !cube.section().hasOnlyAir()));

		// After close, submit refuses a request by returning false, and a probe's future completes
		// exceptionally, which get reports as ExecutionException.
		generation.close();
		assertFalse(generation.submit(new FarLodGeneration.ColumnRequest(0, 0, 0, 0, 0, 0, 0, () -> false), sink));
		assertThrows(ExecutionException.class, () -> generation.probeCubes(0, 0, -30, -10, () -> false).get());
	}

	@Test
	void radiusContentMaskRingOrderAndPlanBlocks() {
		// A positive first argument wins over the parsed radius, so 300 is kept even though 50 was
		// parsed. With 0 or -1 the parsed value is used, and 5000 is capped at 2048; a radius
		// given as a string, or text that is not JSON, falls back to DEFAULT_RADIUS.
		assertEquals(300, FarLodPlanner.effectiveRadius(300, OptionalInt.of(50)));
		assertEquals(2048, FarLodPlanner.effectiveRadius(0, FarLodPlanner.parseWorldGenV2Radius("{\"generationRadius\": 5000}")));
		assertEquals(FarLodPlanner.DEFAULT_RADIUS, FarLodPlanner.effectiveRadius(0, FarLodPlanner.parseWorldGenV2Radius("{\"generationRadius\": \"128\"}")));
		assertEquals(FarLodPlanner.DEFAULT_RADIUS, FarLodPlanner.effectiveRadius(-1, FarLodPlanner.parseWorldGenV2Radius("not json")));

		// Block ranges 0..63 and 64..127 fall in cubes 0..3 and 4..7 and merge into 0..7;
		// 1000..1015 spans cube 62 (1000 / 16 = 62.5, floored) and cube 63 (1015 / 16 = 63.4).
		FarLodPlanner.CubeRange[] mask = FarLodPlanner.contentMask(new int[] {0, 64, 1000}, new int[] {63, 127, 1015});
		assertArrayEquals(new FarLodPlanner.CubeRange[] {new FarLodPlanner.CubeRange(0, 7), new FarLodPlanner.CubeRange(62, 63)}, mask);
		// Cubes 8..61 lie exactly in the gap between the two ranges, so the mask test finds
		// nothing there, and columnRanges for a request carrying 8..61 returns null.
		assertFalse(FarLodPlanner.maskIntersects(mask, 8, 61));
		assertNull(FarLodPlanner.columnRanges(0, 0, new FarLodGeneration.ColumnRequest(0, 0, 0, 0, 0, 0, 0, () -> false, 8, 61),
				-100, 100, mask, null, new FarLodPlanner.LayerSpan[0], new FarLodPlanner.LayerSpan[0], 2, false, true, null));

		// Every disc column once, and with a heading of +x the first column ahead comes before the first behind.
		long[] order = FarLodPlanner.orderedColumns(5, 5, 6, 1, 0, 0.4);
		Set<Long> seen = new HashSet<>();
		List<Integer> xs = new ArrayList<>();
		for (long column : order) {
			assertTrue(seen.add(column));
			// dx and dz are offsets from the centre (5, 5); the squared distance may not exceed 6
			// * 6 = 36, and a failed Set.add would mean a column came twice.
			int dx = FarLodPlanner.unpackX(column) - 5;
			int dz = FarLodPlanner.unpackZ(column) - 5;
			assertTrue(dx * dx + dz * dz <= 36);
			xs.add(dx);
		}
		assertEquals(FarLodRingOrder.discColumns(6), order.length);
		assertTrue(xs.indexOf(6) < xs.indexOf(-6));

		// Radius 600 yields far more columns than BLOCK_COLUMNS, so the check that more than that
		// many were taken shows taking goes on past the first block; the total must still match
		// the disc, with no failure.
		FarLodPlan plan = FarLodPlan.build(0, 0, 600, 0, 1, 0.4, Runnable::run);
		long taken = 0;
		while (plan.ready()) {
			plan.take();
			taken++;
		}
		assertTrue(taken > FarLodPlan.BLOCK_COLUMNS);
		assertEquals(FarLodRingOrder.discColumns(600), taken);
		assertFalse(plan.failed());
	}
}
