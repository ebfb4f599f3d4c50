/*
 * Checks the Distant Horizons data helpers on hand-built sections: filling a missing section from
 * a stored ancestor and blending toward a stored neighbour, queueing parent rebuilds after writes,
 * routing and delaying neighbour reloads, reading light for bottom faces from the band below and
 * reloading when that band changes, pausing parent updates during windowed work, and merging
 * render segments with a bounded pump of column jobs. section builds a 4096-column source of
 * stone, optionally topped with air, and store puts it into a provider's repo so reads find it.
 */
package dev.mc3.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.RenderDataPointReducingList;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class DhTest {
	/**
	 * The record's accessors carry the same names as the wrapper interface's methods, so the
	 * components supply its implementation; AIR and STONE differ in flags, material id and serial
	 * string.
	 */
	record Block(boolean isAir, boolean isSolid, boolean isLiquid, int getMaterialId, String getSerialString)
			implements IBlockStateWrapper {}

	static final Block AIR = new Block(true, false, false, 0, "minecraft:air");
	static final Block STONE = new Block(false, true, false, 2, "minecraft:stone");

	/** A section whose every column is stone up to top, air above to 4080 when air is set. */
	static FullDataSourceV2 section(long pos, int top, boolean air) throws Exception {
		// The id map is tied to the section position, and stone and air each take an id from it.
		FullDataPointIdMap mapping = new FullDataPointIdMap(pos);
		int stone = mapping.addIfNotPresentAndGetId(STONE);
		int empty = mapping.addIfNotPresentAndGetId(AIR);
		// 4096 columns, one for each position of a 64 by 64 section.
		LongArrayList[] columns = new LongArrayList[4096];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new LongArrayList();
			// encode takes id, height, then bottom Y: air of height 4080 - top starts at top with
			// 15 in the first light byte, and the stone point follows from 0 with height top, so
			// the ground is always the last entry.
			if (air) columns[i].add(FullDataPointUtil.encode(empty, 4080 - top, top, (byte) 15, (byte) 0));
			columns[i].add(FullDataPointUtil.encode(stone, top, 0, (byte) 0, (byte) 0));
		}
		return FullDataSourceV2.createWithData(pos, mapping, columns, new byte[4096], new byte[4096]);
	}

	static void store(FullDataSourceProviderV2 provider, FullDataSourceV2 source) {
		// A timestamp of 1 is recorded under the same position as the source.
		provider.repo.sources.put(source.getPos(), source);
		provider.repo.timestamps.put(source.getPos(), 1L);
	}

	@Test
	void missingSectionIsFilledFromItsStoredAncestorAsTheRenderSectionReadsIt() throws Exception {
		FullDataSourceProviderV2 provider = new FullDataSourceProviderV2(null);
		// A parent at detail 7 and position 0,0; child index 3 is one of the four sections one
		// detail finer.
		long parent = DhSectionPos.encode((byte) 7, 0, 0);
		store(provider, section(parent, 100, false));
		long pos = DhSectionPos.getChildByIndex(parent, 3);
		// The calls DhLodRenderSectionAncestorFillMixin makes around the provider's read.
		DhBuildGlue glue = new DhBuildGlue();
		// begin comes before the read and endOwn after the fill; the fill takes the glue's depth
		// and its own budget from begin.
		var budgets = glue.begin(pos, 10, DhAncestorFill.FINER_DEPTH, null);
		FullDataSourceV2 got = provider.get(pos);
		// The child itself was never stored, so the read is a fill candidate.
		assertTrue(DhAncestorFill.needsFill(got));
		FullDataSourceV2 filled = DhAncestorFill.fill(provider, pos, got, 10, glue.depth(), budgets.own);
		glue.endOwn(true, null);
		assertEquals(pos, filled.getPos());
		assertFalse(filled.isEmpty);
		// Column 5,60 of the child ends in the parent's ground point, height 100.
		LongArrayList column = filled.tryGetColumnAtRelPos(5, 60);
		assertEquals(100, FullDataPointUtil.getHeight(column.getLong(column.size() - 1)));
		// Nothing stored at any level up leaves the read as it was.
		assertNull(DhAncestorFill.fill(provider, DhSectionPos.encode((byte) 6, 40, 40), null, 10));
		// A whole section is not offered; a switched-off property turns the fill off.
		assertFalse(DhAncestorFill.needsFill(section(pos, 10, false)));
		// " OFF " still turns the fill off, so the value is trimmed before comparison, while a
		// different word such as "no" leaves it on.
		assertFalse(DhAncestorFill.enabled(" OFF "));
		assertTrue(DhAncestorFill.enabled("no"));
	}

	@Test
	void aCutBlendedTowardAStoredNeighbourRampsPerColumnAndLeavesTheAncestor() throws Exception {
		FullDataSourceProviderV2 provider = new FullDataSourceProviderV2(null);
		// Detail 9 at x 4 covers detail-7 x 16..19 and z 0..3, so both 16,1 and 17,1 lie under
		// this ancestor.
		FullDataSourceV2 ancestor = section(DhSectionPos.encode((byte) 9, 4, 0), 100, true);
		store(provider, ancestor);
		store(provider, section(DhSectionPos.encode((byte) 7, 16, 1), 140, true));
		FullDataSourceV2 filled = DhAncestorFill.fill(provider, DhSectionPos.encode((byte) 7, 17, 1), null, 10);
		// The stored neighbour at 16,1 is the western side of 17,1, so the ramp from 100 toward
		// its 140 starts at x 0 and each column matches blendedTop.
		for (int x = 0; x < 20; x++) {
			assertEquals(DhAncestorFill.blendedTop(100, 140, x, DhAncestorFill.BAND), top(filled.tryGetColumnAtRelPos(x, 32)), "x " + x);
		}
		// The ancestor's own points still top at 100, so filling builds a new source rather than
		// changing the stored one.
		for (int i = 0; i < 4096; i++) {
			assertEquals(100, top(ancestor.dataPoints[i]));
		}
	}

	/**
	 * The ground is the last point; bottom plus height gives its top, for example 0 + 100 = 100
	 * for section(pos, 100, ...).
	 */
	static int top(LongArrayList column) {
		long ground = column.getLong(column.size() - 1);
		return FullDataPointUtil.getBottomY(ground) + FullDataPointUtil.getHeight(ground);
	}

	@Test
	void writesQueueTheirAncestorsAndDrainRebuildsThroughTheSink() {
		// Queueing is switched on here; the queue built with false further down issues nothing.
		DhParentRebuilds rebuilds = new DhParentRebuilds(true);
		long leaf = DhSectionPos.encode((byte) 6, 2, 3);
		// A write with the flag true queues nothing; the same leaf written with it false leaves
		// one entry waiting.
		assertFalse(rebuilds.written(leaf, true));
		assertTrue(rebuilds.written(leaf, false));
		assertEquals(1, rebuilds.waiting());
		List<Long> rebuilt = new ArrayList<>();
		Map<Long, DhBuildGlue> glues = new HashMap<>();
		// The mixin's decider: a rendered parent whose last build was empty is rebuilt.
		int issued = rebuilds.drain((pos, area) -> DhParentRebuilds.decide(true, true, true, false, false,
				false, false, true, true, false), DhBuildGlue.sink(pos -> glues.computeIfAbsent(pos, p -> new DhBuildGlue()), rebuilt::add));
		assertTrue(issued > 0);
		assertTrue(rebuilt.contains(DhSectionPos.getParentPos(leaf)));
		assertEquals(0, new DhParentRebuilds(false).drain((pos, area) -> DhParentRebuilds.Decision.SKIP, DhBuildGlue.sink(pos -> null, rebuilt::add)));
	}

	@Test
	void neighbourReloadsRouteAndWaitForTheirDelay() {
		// true, true routes to OWN_ONLY and true, false to MERGE_NEIGHBOURS; with the first false
		// the result is UNCHANGED and the supplier, which would throw, is not called.
		assertEquals(DhNeighbourReloads.Route.OWN_ONLY, DhNeighbourReloads.route(true, true, 1, () -> true));
		assertEquals(DhNeighbourReloads.Route.MERGE_NEIGHBOURS, DhNeighbourReloads.route(true, false, 1, () -> true));
		assertEquals(DhNeighbourReloads.Route.UNCHANGED, DhNeighbourReloads.route(false, false, 0, () -> { throw new AssertionError(); }));
		List<Long> now = new ArrayList<>();
		List<Long> later = new ArrayList<>();
		long pos = DhSectionPos.encode((byte) 6, 0, 0);
		// With true all four side neighbours, such as -1,0 at detail 6, go to the immediate
		// consumer and none to the delayed one.
		DhNeighbourReloads.reloadNeighbours(true, pos, now::add, later::add);
		assertEquals(4, now.size());
		assertTrue(later.isEmpty());
		assertTrue(now.contains(DhSectionPos.encode((byte) 6, -1, 0)));
		DhNeighbourReloads queue = new DhNeighbourReloads();
		// Queued with 0 and 100: nothing drains at 50; at 100 the predicate answering true keeps
		// it queued; at 150 with the predicate false it comes out once.
		queue.neighbour(pos, 0, 100);
		List<Long> out = new ArrayList<>();
		queue.drainDue(50, p -> false, out::add);
		assertTrue(out.isEmpty());
		queue.drainDue(100, p -> true, out::add);
		assertTrue(out.isEmpty());
		queue.drainDue(150, p -> false, out::add);
		assertEquals(List.of(pos), out);
	}

	@Test
	void bottomFacesReadTheLowerBandAndAChangedLowerSourceReloadsTheBuild() throws Exception {
		Object world = new Object();
		// Both wrappers share one world object; the lower one starts 4080 below, one band down.
		IClientLevelWrapper upper = wrapper(world, 0);
		IClientLevelWrapper lowerBand = wrapper(world, -4080);
		FullDataSourceProviderV2 lowerStore = new FullDataSourceProviderV2(null);
		long pos = DhSectionPos.encode((byte) 6, 0, 0);
		// Ground 4080 high in the lower band reaches -4080 + 4080 = 0, the upper band's bottom.
		FullDataSourceV2 ground = section(pos, 4080, false);
		store(lowerStore, ground);
		List<Long> reloads = new ArrayList<>();
		Object lowerModule = new Object();
		// Each module is registered with its wrapper, its provider and the shared reload sink;
		// only the lower provider holds ground.
		DhSideSkySections.registerModule(lowerModule, lowerBand, lowerStore, reloads::add);
		Object upperModule = new Object();
		DhSideSkySections.registerModule(upperModule, upper, new FullDataSourceProviderV2(null), reloads::add);
		Object renderSection = new Object();
		// As the side-sky mixins bracket a build and capture what it reads.
		DhSideSkySections.beginBuild(renderSection, pos, upper);
		assertTrue(DhBackgroundHandOver.parentUpdatesPaused());
		ColumnRenderSource read = new ColumnRenderSource(ground);
		DhSideSkySections.captureRenderSource(read);
		ColumnRenderView view = new ColumnRenderView(read.renderDataContainer, 0);
		// With solid ground right up to the upper band's bottom the reads at 0,0 give 0, and the
		// call with 7 as its third argument returns 7.
		assertEquals(0, DhSideSky.sky(view, 0, 0, true));
		assertEquals(7, DhSideSky.sky(view, 0, 7, false));
		assertEquals(0, DhSideSky.sky(view, 5, 0, false));
		DhSideSkySections.endBuild(renderSection);
		assertFalse(DhBackgroundHandOver.parentUpdatesPaused());
		// The lower band's ground drops below the band's bottom: the upper section reloads.
		FullDataSourceV2 dug = section(pos, 3000, true);
		store(lowerStore, dug);
		DhSideSkySections.onSourceUpdated(lowerModule, pos, dug);
		Thread.sleep(50);
		DhSideSkySections.beginBuild(renderSection, pos, upper);
		ColumnRenderSource reread = new ColumnRenderSource(dug);
		DhSideSkySections.captureRenderSource(reread);
		// The bottom face now reads the air's light of 15.
		assertEquals(15, DhSideSky.sky(new ColumnRenderView(reread.renderDataContainer, 0), 0, 0, false));
		DhSideSkySections.endBuild(renderSection);
		// The update to the lower source queued the upper section at the same position for reload.
		assertTrue(reloads.contains(pos), reloads.toString());
		DhSideSkySections.closeModule(upperModule);
		DhSideSkySections.closeModule(lowerModule);
	}

	static IClientLevelWrapper wrapper(Object world, int minY) {
		// Both bands resolve to the same world object and differ only in minimum height.
		return new IClientLevelWrapper() {
			public Object getWrappedMcObject() { return world; }
			public int getMinHeight() { return minY; }
		};
	}

	@Test
	void windowedParentUpdatesRunMarkedAndPauseDuringBackgroundRebuilds() {
		AtomicReference<Boolean> inside = new AtomicReference<>();
		// The body runs with active() true and its result, true, is returned; active() is false
		// again afterwards.
		assertTrue(DhFullDataRelight.runWindowed(() -> { inside.set(DhFullDataRelight.active()); return true; }));
		assertTrue(inside.get());
		assertFalse(DhFullDataRelight.active());
		// Paused for true with 1, but not for true with 0 nor for false with 3.
		assertTrue(DhBackgroundHandOver.parentUpdatesPaused(true, 1));
		assertFalse(DhBackgroundHandOver.parentUpdatesPaused(true, 0));
		assertFalse(DhBackgroundHandOver.parentUpdatesPaused(false, 3));
	}

	@Test
	void windowedReduceMergesEqualNeighboursWithoutBridgingAirAndThePumpBoundsItsJobs() {
		RenderDataPointReducingList list = new RenderDataPointReducingList();
		// Segments by min Y, max Y, a value and an air flag: 0-10, 10-12 and 12-30 sit below air
		// at 30-40, with 40-41 above it.
		list.add(0, 10, 255, false);
		list.add(10, 12, 128, false);
		list.add(12, 30, 255, false);
		list.add(30, 40, 0, true);
		list.add(40, 41, 255, false);
		// Reducing to two non-air segments merges the three below the air into one starting at 0,
		// the entry at index 2, while the air still keeps 40-41 apart.
		assertTrue(DhRenderReduce.removeLeastImportantSegments(list, 2));
		assertEquals(2, list.getSizeWithoutAir());
		assertEquals(0, list.getMinY(2));
		// Starts as an Error, so a finish callback that never fires fails the final instanceof
		// check.
		AtomicReference<Throwable> finished = new AtomicReference<>(new Error("not finished"));
		List<CompletableFuture<Object>> jobs = new ArrayList<>();
		// Three jobs with at most two at once: pump starts two, and completing the first starts
		// the third.
		DhColumnPump pump = new DhColumnPump(3, 2, i -> { CompletableFuture<Object> job = new CompletableFuture<>(); jobs.add(job); return job; },
				() -> false, finished::set);
		pump.pump();
		assertEquals(2, jobs.size());
		jobs.getFirst().complete(null);
		assertEquals(3, jobs.size());
		jobs.get(1).completeExceptionally(new IllegalStateException("column"));
		jobs.get(2).complete(null);
		// The failure of the second job is the Throwable handed to the finish callback after the
		// last job completes.
		assertInstanceOf(IllegalStateException.class, finished.get());
	}
}
