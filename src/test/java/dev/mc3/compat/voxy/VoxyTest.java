/*
 * Checks Voxy helpers: where the edge fade ends relative to the far-terrain rim, a single claimed
 * renderer rebuild that raises top-level node capacity, the ring capacity formulas with their
 * inverse searches, and Y bounds for sections and top-level nodes. The capacity test installs a
 * holder whose createRenderer counts rebuilds and allocates for the configured distance, and
 * clears it at the end.
 */
package dev.mc3.compat.voxy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class VoxyTest {
	@Test
	void fadeEndsAtTheFarTerrainRimOnlyWhenShorterAndBeyondVanilla() {
		// 258 chunks less a rim of 2 is 8 section units.
		assertEquals(8.0F, VoxyEdgeFade.fadeSectionDistance(12, true, true, 258, 12));
		// Every other case keeps its input: the first flag off gives 12, an input of 6 already
		// short of 8 stays 6, and 254 or 2 in the last two places leave 12.
		assertEquals(12.0F, VoxyEdgeFade.fadeSectionDistance(12, false, true, 258, 12));
		assertEquals(6.0F, VoxyEdgeFade.fadeSectionDistance(6, true, true, 258, 12));
		assertEquals(12.0F, VoxyEdgeFade.fadeSectionDistance(12, true, true, 258, 254));
		assertEquals(12.0F, VoxyEdgeFade.fadeSectionDistance(12, true, true, 2, 2));
		assertEquals(8, VoxyEdgeFade.rimMarginChunks(640));
		// A suffix after 0.2.19 is still accepted; 0.2.20 is not.
		assertTrue(VoxyEdgeFade.appliesTo("0.2.19-beta"));
		assertFalse(VoxyEdgeFade.appliesTo("0.2.20"));
	}

	@Test
	void savedDistanceClaimsOneRebuildThatRaisesCapacity() {
		// A renderer built with Voxy's own capacity is short of the ring any distance needs.
		VoxyTopLevelCapacity.resetForTest(VoxySectionYBounds.VOXY_TOP_LEVEL_NODE_CAPACITY);
		AtomicInteger rebuilds = new AtomicInteger();
		IVoxyRenderSystemHolder.Holder.current = new IVoxyRenderSystemHolder() {
			public VoxyRenderSystem voxy$getRenderSystem() { return new VoxyRenderSystem(); }
			public void voxy$shutdownRenderer() {}
			public void voxy$createRenderer() {
				rebuilds.incrementAndGet();
				VoxyTopLevelCapacity.allocate(VoxySectionYBounds.effectiveRingRadius(
						VoxySectionYBounds.ringRadiusForDistance(VoxyConfig.CONFIG.sectionRenderDistance), true));
			}
		};
		VoxyConfig.CONFIG.sectionRenderDistance = 60;
		// Only one rebuild is handed out: a second claim returns false while the first is pending.
		assertTrue(VoxyTopLevelCapacity.claimRebuild());
		assertFalse(VoxyTopLevelCapacity.claimRebuild());
		// The rebuild runs through the client's task queue; runAllTasks calls createRenderer once,
		// which allocates for distance 60 and ends at TOP_LEVEL_NODE_CAPACITY and the base safe
		// ring radius.
		Minecraft.getInstance().execute(VoxyTopLevelCapacity::rebuildRenderer);
		Minecraft.getInstance().runAllTasks();
		assertEquals(1, rebuilds.get());
		assertEquals(VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY, VoxyTopLevelCapacity.allocated());
		assertEquals(VoxySectionYBounds.BASE_SAFE_RING_RADIUS, VoxyTopLevelCapacity.allocatedRingRadius());

		// Once capacity is already raised, a fresh claim and a direct rebuild do not call
		// createRenderer again.
		assertTrue(VoxyTopLevelCapacity.claimRebuild());
		VoxyTopLevelCapacity.rebuildRenderer();
		assertEquals(1, rebuilds.get());
		IVoxyRenderSystemHolder.Holder.current = null;
	}

	@Test
	void ringCapacitiesAndTheirInverseSearches() {
		assertEquals(13, VoxySectionYBounds.ringCellCount(2));
		// 160 is 5 × 32, so a capacity of 159 fits only radius 0, as the search further down
		// confirms.
		assertEquals(160, VoxySectionYBounds.topLevelNodeCount(1, 32));
		// A negative input gives the base capacity; 500 is clamped to the maximum.
		assertEquals(VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY, VoxySectionYBounds.topLevelNodeCapacityFor(-5));
		assertEquals(VoxySectionYBounds.MAX_TOP_LEVEL_NODE_CAPACITY, VoxySectionYBounds.topLevelNodeCapacityFor(500));
		int base = VoxySectionYBounds.BASE_SAFE_RING_RADIUS;
		// BASE_SAFE_RING_RADIUS is the largest radius whose count at 32 fits
		// TOP_LEVEL_NODE_CAPACITY.
		assertTrue(VoxySectionYBounds.topLevelNodeCount(base, 32) <= VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY);
		assertTrue(VoxySectionYBounds.topLevelNodeCount(base + 1, 32) > VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY);
		assertEquals(0, VoxySectionYBounds.largestRingRadiusFitting(VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY - 1));
		assertEquals(base, VoxySectionYBounds.largestRingRadiusFitting(VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY));
		// An unlimited budget stops at 65, the same cap effectiveRingRadius applies with its flag
		// set.
		assertEquals(65, VoxySectionYBounds.largestRingRadiusFitting(Long.MAX_VALUE));
		assertEquals(0, VoxySectionYBounds.largestRingRadiusWithin(159));
		assertEquals(10, VoxySectionYBounds.ringRadiusForDistance(8.2F));
		assertEquals(65, VoxySectionYBounds.effectiveRingRadius(100, true));
		assertEquals(100, VoxySectionYBounds.effectiveRingRadius(100, false));
		// A negative radius is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> VoxySectionYBounds.ringCellCount(-1));
	}

	@Test
	void sectionAndTopLevelYBounds() {
		// Without the flag section Y 127 is in range and 128 is not; with it -2048 is in and 2048
		// is out.
		assertTrue(VoxySectionYBounds.isSectionYInRange(127, false));
		assertFalse(VoxySectionYBounds.isSectionYInRange(128, false));
		assertTrue(VoxySectionYBounds.isSectionYInRange(-2048, true));
		assertFalse(VoxySectionYBounds.isSectionYInRange(2048, true));
		// Without the flag top-level Y is clamped to -8..7; with it 20 passes through and 200 is
		// clamped to 127.
		assertEquals(7, VoxySectionYBounds.clampTopLevelY(20, false));
		assertEquals(-8, VoxySectionYBounds.clampTopLevelY(-20, false));
		assertEquals(20, VoxySectionYBounds.clampTopLevelY(20, true));
		assertEquals(127, VoxySectionYBounds.clampTopLevelY(200, true));
	}
}
