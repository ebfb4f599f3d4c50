/*
 * Checks the Distant Horizons bridge on a cubic level. After install, firing DH's level-load
 * listeners registers a DhLodGenerator as that level's world-gen override; its generateChunks
 * future completes once server ticks have driven the work, delivering 256 columns of spans, and
 * firing the unload listeners makes later requests come back cancelled. The second test pins the
 * pure rules that rank slabs against each other, mark background work, gate distance, size bursts
 * and time status output.
 */
package dev.mc3.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import dev.mc3.api.Cubic;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.junit.jupiter.api.Test;

class DhLodBridgeTest {
	/**
	 * Pairs a ServerLevel with the Cubic marker, built on the given generator under the name
	 * mc3:bridge.
	 */
	static class CubicLevel extends ServerLevel implements Cubic {
		CubicLevel(ChunkGenerator generator) { super("mc3:bridge", generator); }
	}

	@Test
	void loadedLevelGetsAGeneratorThatTicksFarColumnsIntoSlabSpansAndUnloadCloses() throws Exception {
		// Ground up to Y 64 under a layer of -64..319.
		ChunkGenerator layered = new LayeredChunkGenerator(Layer.STACK_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
				"[{\"min_y\":-64,\"max_y\":319,\"settings\":{\"noise\":{\"min_y\":-64,\"height\":384},\"default_block\":\"minecraft:stone\","
				+ "\"sea_level\":63,\"noise_router\":{\"final_density\":{\"type\":\"minecraft:y_clamped_gradient\",\"from_y\":0,"
				+ "\"to_y\":128,\"from_value\":1,\"to_value\":-1}}},\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}]"))
				.getOrThrow());
		CubicLevel level = new CubicLevel(layered);
		MinecraftServer server = new MinecraftServer();
		server.addLevel(level);
		level.players().add(new ServerPlayer());
		// Hands DH the level itself and a minimum height of -64, the bottom of the single layer.
		IDhApiLevelWrapper wrapper = new IDhApiLevelWrapper() {
			public Object getWrappedMcObject() { return level; }
			public int getMinHeight() { return -64; }
		};
		DhLodBridge.install();
		var load = new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(wrapper));
		// install must run first, since it registers the listeners this loop reaches; each one
		// receives the load event as DH would send it.
		DhApiEventRegister.listeners(DhApiLevelLoadEvent.class).forEach(listener -> listener.onLevelLoad(load));
		IDhApiWorldGenerator generator = DhApi.worldGenOverrides.get(wrapper);
		assertInstanceOf(DhLodGenerator.class, generator);

		AtomicReference<IDhApiWorldGenerator.Chunk> chunk = new AtomicReference<>();
		// The chunk comes back through the callback, which stores it for the asserts; the three
		// rounds of tickServer followed by END_SERVER_TICK run before the ten-second wait on the
		// future.
		CompletableFuture<Void> done = generator.generateChunks(0, 0, chunk::set);
		for (int tick = 0; tick < 3; tick++) {
			server.tickServer();
			ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
		}
		done.get(10, TimeUnit.SECONDS);
		// 256 is one column for each of the 16 by 16 block positions of a chunk.
		assertEquals(256, chunk.get().columns().size());
		// The far-LOD surface band of the column: stone up to the ground's top at Y 64.
		IDhApiWorldGenerator.Span span = chunk.get().columns().getFirst().getLast();
		assertTrue(span.bottomY() >= -64 && span.bottomY() < 64);
		assertEquals(64, span.topY());
		assertEquals("minecraft:stone", ((BlockState) span.blockState()).name());

		var unload = new DhApiEventParam<>(new DhApiLevelUnloadEvent.EventParam(wrapper));
		DhApiEventRegister.listeners(DhApiLevelUnloadEvent.class).forEach(listener -> listener.onLevelUnload(unload));
		// Once unloaded, a fresh request for chunk 1,0 is already cancelled when returned, instead
		// of waiting for ticks.
		assertTrue(generator.generateChunks(1, 0, chunk::set).isCancelled());
	}

	@Test
	void slabPriorityRules() {
		// A busy slab nearer the players wins; at an equal gap the slab below gives way.
		assertTrue(DhLodGenerator.yields(-1, 0, 500, 100, true, 1024, true));
		// Only the fifth argument differs from the case above: with it false the same 500 against
		// 100 no longer yields.
		assertFalse(DhLodGenerator.yields(-1, 0, 500, 100, false, 1024, true));
		assertTrue(DhLodGenerator.yields(-1, 10, 100, 100, true, 1024, true));
		// At an equal gap of 100 the first argument decides: slab -1 gives way, slab 1 does not.
		assertFalse(DhLodGenerator.yields(1, 0, 100, 100, true, 1024, true));
		// A slab far from its players is background work once another slab is nearer.
		assertTrue(DhLodGenerator.inBackground(2, 0, 2000, new long[] {0}, 1024));
		assertFalse(DhLodGenerator.inBackground(2, 0, 500, new long[] {0}, 1024));
		// true lifts the gate to Long.MAX_VALUE; false passes the 7 through unchanged.
		assertEquals(Long.MAX_VALUE, DhLodGenerator.gateDistance(true, 7));
		assertEquals(7, DhLodGenerator.gateDistance(false, 7));
		assertEquals(4, DhLodGenerator.burstSections(0, 0, 100, 8, 2));
		assertEquals(1, DhLodGenerator.burstSections(1, 200, 100, 8, 2));
		assertEquals(2, DhLodGenerator.startingSlabs(new int[] {0, 1, 2}, new long[] {0, 500, 2000}));
		// Long.MIN_VALUE as the first time counts as never run, so it is due after only 1 has
		// passed; from 50 to 149 just 99 of the 100 has passed, so it is not due.
		assertTrue(DhLodStatus.due(Long.MIN_VALUE, Long.MIN_VALUE + 1, 100));
		assertFalse(DhLodStatus.due(50, 149, 100));
		assertFalse(DhLodBridge.shouldRegister(false, "per_cube", null));
	}
}
