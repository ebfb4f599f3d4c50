/*
 * Checks the sparse heightmap primer on a 2048-block-tall chunk that is air except for a
 * stone-and-water floor and one high stone. Its heights must match Heightmap's full scan while it
 * reads few sections, and heightBelow must find the next surface going down.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class SparseHeightmapPrimerTest {
	static final BlockState STONE = new BlockState("minecraft:stone");
	static final BlockState WATER = new BlockState("minecraft:water");

	static void set(ChunkAccess chunk, int x, int y, int z, BlockState state) {
		// y & 15 is the Y within the 16-block section and stays right for negative Y too (-1 & 15
		// = 15).
		chunk.getSection(chunk.getSectionIndex(y)).setBlockState(x, y & 15, z, state);
	}

	static ChunkAccess tallChunk() {
		// Min Y -64 and height 2048 give Y -64..1983, with a stone floor at 10, water at 11, and
		// the lone stone at (3, 1500, 4).
		ChunkAccess chunk = new ChunkAccess(-64, 2048);
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				set(chunk, x, 10, z, STONE);
				set(chunk, x, 11, z, WATER);
			}
		}
		set(chunk, 3, 1500, 4, STONE);
		return chunk;
	}

	@Test
	void primeMatchesAFullScanAndSkipsAirSections() {
		ChunkAccess sparse = tallChunk();
		ChunkAccess full = tallChunk();
		Set<Heightmap.Types> types = Set.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR);
		assertTrue(SparseHeightmapPrimer.shouldUse(sparse));
		int inspected = SparseHeightmapPrimer.prime(sparse, types);
		Heightmap.primeHeightmaps(full, types);
		for (Heightmap.Types type : types) {
			for (int i = 0; i < 256; i++) {
				// i & 15 is x and i >> 4 is z, so the loop walks all 256 columns.
				assertEquals(full.getOrCreateHeightmapUnprimed(type).getFirstAvailable(i & 15, i >> 4),
						sparse.getOrCreateHeightmapUnprimed(type).getFirstAvailable(i & 15, i >> 4));
			}
		}
		// The first free Y over the lone stone at 1500 is 1501.
		assertEquals(1501, sparse.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getFirstAvailable(3, 4));
		// Two sections per column (the lone stone's and the ground's) are read at most, never the air between.
		assertTrue(inspected <= 256 * 32, "inspected " + inspected);
		// With no heightmap types requested, no sections are read; a chunk only 1024 tall is not
		// eligible.
		assertEquals(0, SparseHeightmapPrimer.prime(sparse, Set.of()));
		assertFalse(SparseHeightmapPrimer.shouldUse(new ChunkAccess(0, 1024)));
	}

	@Test
	void heightBelowStepsOverCavitiesAndStopsAtTheFloor() {
		ChunkAccess chunk = tallChunk();
		// The search starts below the given Y: from 1500 the stone there is skipped, and water at
		// 11 does not block motion, so the result is 11, just above stone 10. Counting any non-air
		// block includes the water, giving 12; from 10 nothing solid lies beneath, so the chunk
		// floor -64 is returned.
		assertEquals(11, SparseHeightmapPrimer.heightBelow(chunk, BlockState::blocksMotion, 3, 1500, 4));
		assertEquals(12, SparseHeightmapPrimer.heightBelow(chunk, state -> !state.isAir(), 0, 900, 0));
		assertEquals(-64, SparseHeightmapPrimer.heightBelow(chunk, BlockState::blocksMotion, 0, 10, 0));
	}
}
