/*
 * Checks the client side of vertical slabs for Distant Horizons. DhSlabMath picks which slabs,
 * 4080 blocks tall from -64, a camera height wants; as client ticks run, matching DH levels are
 * loaded, activated and listed in DhSlabRegistry, slabs the camera has left drop out, and a failed
 * load is not retried at once. joinClient builds the shared starting point for the tick tests: a
 * singleplayer server, a client level and player on it, and DH's slab 0 level loaded, while
 * tickUntil drives client ticks until a condition holds. Mc3Client is started once for the class
 * before any test ticks the client.
 */
package dev.mc3.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;

import dev.mc3.Mc3Client;
import dev.mc3.api.Cubic;
import dev.mc3.client.DhDebugLines;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DhSlabClientTest {
	static class CubicServerLevel extends ServerLevel implements Cubic {
		CubicServerLevel(String name, ChunkGenerator generator) { super(name, generator); }
	}

	static class CubicClientLevel extends ClientLevel implements Cubic {
		/**
		 * Client counterpart of a cubic server level, taking that level's dimension and a minimum
		 * height of -64.
		 */
		CubicClientLevel(ServerLevel level) { super(level.dimension(), -64); }
	}

	@BeforeAll
	static void startTheClient() {
		new Mc3Client().onInitializeClient();
	}

	@Test
	void selectionSkipsTheBaseSlabAndEmptySlabsKeepsLoadedOnesAtTheEdgeAndOrdersNearestFirst() {
		// Slab 0 is [-64, 4016); slab -1 is [-4144, -64); slab 1 is [4016, 8096).
		assertEquals(List.of(-1, 1), DhSlabMath.select(1000, -64, 3100, null, Set.of()));
		assertEquals(List.of(1, -1), DhSlabMath.select(3000, -64, 3100, null, Set.of()));
		assertEquals(List.of(1), DhSlabMath.select(2000, -64, 2100, new int[][] {{300, 320}}, Set.of()));
		// At 100 with 150 the window -50..250 stays inside slab 0, so nothing is wanted, yet slab
		// -1 in the last argument, one already loaded, is kept.
		assertEquals(List.of(), DhSlabMath.select(100, -64, 150, null, Set.of()));
		assertEquals(List.of(-1), DhSlabMath.select(100, -64, 150, null, Set.of(-1)));
		// One slab height down from the base: -64 - 4080 = -4144.
		assertEquals(-4144, DhSlabMath.minY(-1, -64));
	}

	@Test
	void cameraHeightLoadsActivatesAndPublishesSlabsAndAFailedLoadWaitsBeforeRetrying() throws Exception {
		// Counts load attempts for slab 2, whose level is recognised by its minimum height, -64 +
		// 2 × 4080 = 8096.
		AtomicInteger slabTwoLoads = new AtomicInteger();
		DhClientServerWorld world = new DhClientServerWorld() {
			@Override
			public DhClientServerLevel getOrLoadLevel(ILevelWrapper wrapper) {
				if (wrapper.getMinHeight() == DhSlabMath.minY(2, -64)) {
					slabTwoLoads.incrementAndGet();
					// Every slab 2 load fails, so the count shows how many times the client tries
					// again.
					throw new IllegalStateException("no slab 2");
				}
				return super.getOrLoadLevel(wrapper);
			}
		};
		// The DH world is set globally before joinClient loads slab 0 into it.
		SharedApi.setDhWorld(world);
		MinecraftServer server = new MinecraftServer();
		ServerLevel serverLevel = new CubicServerLevel("minecraft:overworld", null);
		server.addLevel(serverLevel);
		joinClient(world, server, serverLevel);
		Minecraft minecraft = Minecraft.getInstance();

		minecraft.gameRenderer.mainCamera().setPosition(new Vec3(0, 100, 0));
		tickUntil(minecraft, () -> !DhSlabRegistry.active().isEmpty());
		DhSlabRegistry.ActiveSlab slab = DhSlabRegistry.active().getFirst();
		assertEquals(-1, slab.slab());
		assertEquals(-4144, slab.minY());
		// A render buffer handler and the server's player on the slab level show it was activated
		// and published, not just loaded.
		assertNotNull(slab.level().getRenderBufferHandler());
		assertEquals(server.getPlayerList().players.getFirst(), slab.level().players.getFirst().player());

		// Far above, slab -1 cools and leaves the registry; slab 1 loads, slab 2 fails once.
		minecraft.gameRenderer.mainCamera().setPosition(new Vec3(0, 10_000, 0));
		tickUntil(minecraft, () -> DhSlabRegistry.active().stream().anyMatch(active -> active.slab() == 1));
		assertTrue(DhSlabRegistry.active().stream().noneMatch(active -> active.slab() == -1));
		// Each round returns after a single tick because its condition is already true, so these
		// are ten quick ticks, and slab 2 was still tried only once.
		for (int i = 0; i < 10; i++) tickUntil(minecraft, () -> true);
		assertEquals(1, slabTwoLoads.get());
	}

	@Test
	void aSlabTheClientLoadsGetsAGeneratorAndTheDebugLinesShowOnlyTheClientsLevel() throws Exception {
		// Content in slab 0 and in slab 1, which starts at Y 4016.
		String settings = ",\"settings\":{\"noise\":{\"min_y\":-64,\"height\":384},\"default_block\":\"minecraft:stone\",\"sea_level\":63,"
				+ "\"noise_router\":{\"final_density\":{\"type\":\"minecraft:y_clamped_gradient\",\"from_y\":0,\"to_y\":128,"
				+ "\"from_value\":1,\"to_value\":-1}}},\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}";
		// Two layers: the primary one at -64..319 and a translated one at 4096..4479, which lies
		// inside slab 1 (4016 to 8096).
		ChunkGenerator layered = new LayeredChunkGenerator(Layer.STACK_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
				"[{\"min_y\":-64,\"max_y\":319,\"primary\":true" + settings + ",{\"min_y\":4096,\"max_y\":4479,"
				+ "\"vertical_mode\":\"translated\"" + settings + "]")).getOrThrow());
		DhLodBridge.install();
		DhClientServerWorld world = new DhClientServerWorld();
		SharedApi.setDhWorld(world);
		MinecraftServer server = new MinecraftServer();
		ServerLevel terrain = new CubicServerLevel("mc3:terrain", layered);
		ServerLevel hills = new CubicServerLevel("mc3:hills", layered);
		server.addLevel(terrain);
		server.addLevel(hills);
		IServerLevelWrapper terrainBase = joinClient(world, server, terrain);
		Minecraft minecraft = Minecraft.getInstance();
		// A slab of the other level, -1, which the terrain's camera does not want.
		Mc3SlabServerLevelWrapper hillsSlab = new Mc3SlabServerLevelWrapper(hills, -1, DhSlabMath.minY(-1, -64));
		// Loading it into the same DH world gives the debug lines a slab that belongs to another
		// level and must be left out.
		world.getOrLoadLevel(hillsSlab);

		// Y 3000 in slab 0 is within reach of slab 1, where the second layer lies.
		minecraft.gameRenderer.mainCamera().setPosition(new Vec3(0, 3000, 0));
		tickUntil(minecraft, () -> !DhSlabRegistry.active().isEmpty());
		DhSlabRegistry.ActiveSlab slab = DhSlabRegistry.active().getFirst();
		assertEquals(1, slab.slab());
		// The bridge installed above gives the slab's server wrapper a DhLodGenerator as its
		// override.
		assertInstanceOf(DhLodGenerator.class, DhApi.worldGenOverrides.get(slab.server()));
		Thread.sleep(300);
		tickUntil(minecraft, () -> true);
		// Two lines with the last one for slab 1; the hills slab -1 adds none.
		assertEquals(2, DhDebugLines.lines().size(), DhDebugLines.lines().toString());
		assertTrue(DhDebugLines.lines().getLast().startsWith("[MC3] DH slab 1 "));
		// The three levels are unloaded from the shared DH world so they do not remain in it after
		// this test.
		List.of(slab.server(), hillsSlab, terrainBase).forEach(world::unloadLevel);
	}

	/** A player's client on the level of a singleplayer server, with DH's own level for it, slab 0, loaded. */
	static IServerLevelWrapper joinClient(DhClientServerWorld world, MinecraftServer server, ServerLevel level) {
		// The LocalPlayer takes this server player's UUID, so client and server refer to the same
		// player, the one the slab level is later expected to carry.
		ServerPlayer player = new ServerPlayer();
		server.getPlayerList().players.add(player);
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.level = new CubicClientLevel(level);
		minecraft.player = new LocalPlayer(player.getUUID());
		minecraft.setSingleplayerServer(server);
		IClientLevelWrapper base = ClientLevelWrapper.getWrapper(minecraft.level);
		// The server wrapper points back to the client wrapper of minecraft.level and reports -64,
		// which makes it slab 0; getOrLoadLevel then loads it.
		IServerLevelWrapper wrapper = new IServerLevelWrapper() {
			public IClientLevelWrapper tryGetClientLevelWrapper() { return base; }
			public Object getWrappedMcObject() { return level; }
			public int getMinHeight() { return -64; }
		};
		world.getOrLoadLevel(wrapper);
		return wrapper;
	}

	/**
	 * Runs up to 200 client ticks 10 ms apart and fails if done never holds; the check follows
	 * each tick, so at least one tick always runs.
	 */
	static void tickUntil(Minecraft minecraft, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
			if (done.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("not reached");
	}
}
