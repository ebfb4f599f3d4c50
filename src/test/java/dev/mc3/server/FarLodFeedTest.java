/*
 * Checks the server's far-LOD feed to Voxy clients: ticking streams cubes outside a player's near
 * view only to players whose client takes VOXY_INGEST, and a player moved to another level
 * receives that level's full ring. The rest pins the planning pieces: the scheduler's plan epochs,
 * retries and done set, the near-terrain burst and its time allowance, and the visible-surface
 * ranking of cubes. tickUntil runs the server tick together with Mc3Server.tick, and columns
 * counts distinct x,z columns among sent payloads.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FarLodFeedTest {
	@Test
	void serverTickStreamsFarCubesOnlyToAVoxyClient() throws Exception {
		ServerLevel level = FarLodGenerationTest.level();
		MinecraftServer server = level.getServer();
		ServerPlayer voxy = new ServerPlayer();
		ServerPlayer plain = new ServerPlayer();
		level.players().addAll(List.of(voxy, plain));
		// Only voxy is marked as receiving VOXY_INGEST, so plain is expected to get no payloads at
		// all.
		ServerPlayNetworking.clientReceives(voxy, Mc3Networking.VOXY_INGEST);
		tickUntil(server, () -> !ServerPlayNetworking.sent(voxy).isEmpty());
		assertFalse(ServerPlayNetworking.sent(voxy).isEmpty());
		assertTrue(ServerPlayNetworking.sent(plain).isEmpty());
		// Sent cubes lie outside the near view of the player's cube: 10 chunks across, 10 cubes up and down.
		for (Object payload : ServerPlayNetworking.sent(voxy)) {
			CubePos cube = ((VoxyIngestPayload) payload).cubePos();
			// The player's cube is 0,0,0 and the near view is 10 by 10.
			assertFalse(FarLodPlanner.insideNearView(cube.x(), cube.y(), cube.z(), 0, 0, 0, 10, 10), cube.toString());
		}
	}

	@Test
	void aPlayerMovedToASecondLevelReceivesThatLevelsRing() throws Exception {
		ServerLevel first = FarLodGenerationTest.level();
		ServerLevel second = new ServerLevel("mc3:second", first.getChunkSource().getGenerator());
		MinecraftServer server = first.getServer();
		server.addLevel(second);
		second.setSectionRange(-28, 19);
		ServerPlayer player = new ServerPlayer();
		ServerPlayNetworking.clientReceives(player, Mc3Networking.VOXY_INGEST);
		first.players().add(player);
		int radius = Mc3Config.get().farLodRadius;
		// Radius 1 keeps the ring small; the finally restores the old value because the config
		// object is shared by every test.
		Mc3Config.get().farLodRadius = 1;
		try {
			// The number of columns in a disc of radius 1, which each level must deliver in full.
			long ring = FarLodRingOrder.discColumns(1);
			tickUntil(server, () -> columns(player, 0) == ring);
			assertEquals(ring, columns(player, 0));
			// Counting only from this index isolates the payloads sent for the second level.
			int moved = ServerPlayNetworking.sent(player).size();
			first.players().remove(player);
			second.players().add(player);
			tickUntil(server, () -> columns(player, moved) == ring);
			assertEquals(ring, columns(player, moved));
		} finally {
			Mc3Config.get().farLodRadius = radius;
		}
	}

	private static void tickUntil(MinecraftServer server, BooleanSupplier done) throws InterruptedException {
		// Up to 600 rounds 20 ms apart, stopping as soon as done holds; it does not fail on its
		// own, so the assert after each call reports a miss.
		for (int tick = 0; tick < 600 && !done.getAsBoolean(); tick++) {
			server.tickServer();
			Mc3Server.tick(server);
			Thread.sleep(20);
		}
	}

	private static long columns(ServerPlayer player, int from) {
		List<Object> sent = ServerPlayNetworking.sent(player);
		// Packing x and z into one key makes cubes stacked in the same column count once.
		Set<Long> columns = sent.subList(from, sent.size()).stream().map(payload -> ((VoxyIngestPayload) payload).cubePos())
				.map(cube -> FarLodPlanner.pack(cube.x(), cube.z())).collect(Collectors.toSet());
		return columns.size();
	}

	@Test
	void schedulerOffersEachColumnOnceRetriesFailuresAndDropsStaleResults() {
		FarLodScheduler scheduler = new FarLodScheduler(4, 3);
		// A plan for epoch 2 yields no work, while the same plan for epoch 3, the constructor's
		// second value, does.
		scheduler.installPlan(new long[] {1, 2, 3, 4}, 2);
		assertTrue(scheduler.takeWork(8).isEmpty());
		scheduler.installPlan(new long[] {1, 2, 3, 4}, 3);
		assertEquals(LongArrayList.of(1, 2), scheduler.takeWork(2));
		assertEquals(2, scheduler.inFlightCount());
		// Column 1 succeeds and column 2 is reported failed, which puts it back ahead of 3.
		assertTrue(scheduler.complete(1, 3, false));
		assertTrue(scheduler.complete(2, 3, true));
		// The failed column comes back first; a stale epoch's result is dropped and leaves it in flight.
		assertEquals(LongArrayList.of(2, 3), scheduler.takeWork(2));
		// A result for 3 under the old epoch 2 is refused and counted as discarded, and 3 stays in
		// flight.
		assertFalse(scheduler.complete(3, 2, false));
		assertEquals(1, scheduler.discardedResults());
		// Marking 4 as sent leaves nothing to hand out; invalidate then takes column 1 out of the
		// done count.
		scheduler.rememberSent(4);
		assertTrue(scheduler.takeWork(8).isEmpty());
		assertEquals(1, scheduler.doneCount());
		scheduler.invalidate(1);
		assertEquals(0, scheduler.doneCount());
	}

	@Test
	void nearBurstStartsOnASuddenBacklogAndTheLevelRestsWhenItsAllowanceIsSpent() {
		ServerLevel level = new ServerLevel("mc3:burst", null);
		ServerPlayer rushing = new ServerPlayer();
		ServerPlayer bystander = new ServerPlayer();
		level.players().addAll(List.of(rushing, bystander));
		// A view of radius 2 across and 1 up and down covers (2 × 2 + 1)² × (2 × 1 + 1) = 25 × 3 =
		// 75 cubes.
		CubeTrackingView view = new CubeTrackingView(CubePos.of(0, 0, 0), 2, 1);
		long now = 1_000_000_000_000L;
		// A backlog of 5 on the first tick starts nothing.
		NearTerrainBurst.playerTick(rushing, 5, view, now, 1, 1);
		assertFalse(NearTerrainBurst.active(level, now));
		// A rise of 20 is over a quarter of the 75-cube window.
		NearTerrainBurst.playerTick(rushing, 25, view, now, 1, 2);
		assertTrue(NearTerrainBurst.active(level, now));
		long second = 1_000_000_000L;
		long t = now;
		// One tick per second with the backlog held: the burst lasts through second 59 and has
		// ended by second 61 once the allowance is spent.
		for (int i = 1; i <= 61; i++) {
			t = now + i * second;
			NearTerrainBurst.playerTick(rushing, 25, view, t, 1, 2 + 20 * i);
			if (i < 60) assertTrue(NearTerrainBurst.active(level, t), "held at " + i);
		}
		assertFalse(NearTerrainBurst.active(level, t));
		assertEquals(75, NearTerrainBurst.windowCubes(2, 1));
		// A negative radius gives an empty window.
		assertEquals(0, NearTerrainBurst.windowCubes(-1, 1));
	}

	@Test
	void visibleSurfaceRanksCubesAroundTheProbedSurface() {
		// The probed surface is Y 64 everywhere, so cube Y 4 spans 64..79 and cube Y 3, at 48..63,
		// holds the surface top.
		VisibleSurface surface = new VisibleSurface((x, z) -> 64);
		CubePos camera = CubePos.of(0, 4, 0);
		Vec3 east = new Vec3(1, 0, 0);
		assertEquals(VisibleSurface.SURFACE_AHEAD, surface.classify(CubePos.of(10, 3, 0), camera, east));
		assertEquals(VisibleSurface.SURFACE_BEHIND, surface.classify(CubePos.of(-10, 3, 0), camera, east));
		// Cube Y 8 lies in the air, ahead to the east or otherwise OTHER when behind.
		assertEquals(VisibleSurface.AIR_AHEAD, surface.classify(CubePos.of(10, 8, 0), camera, east));
		assertEquals(VisibleSurface.OTHER, surface.classify(CubePos.of(-10, 8, 0), camera, east));
		// Cube Y 5, at 80..95, lies above the surface at 64.
		assertTrue(surface.cameraAboveSurface(CubePos.of(0, 5, 0)));
		// Facing east with 4, every shell cube is in layer Y 3 and none lies west of x -2.
		assertTrue(surface.surfaceShell(camera, east, 4).stream().allMatch(cube -> cube.y() == 3 && cube.x() >= -2));
	}
}
