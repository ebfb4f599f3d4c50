/*
 * Recently generated terrain-only cube sections, before decoration or light, so columns that share
 * rows (neighbour reads, regenerated columns) do not generate them again. The far variants sample
 * every second or fourth block column at levels 2 and 3 and are kept apart from level 1.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

final class PristineTerrainCache {
	private final Map<CubePos, LevelChunkSection> sections;
	private final int step;

	PristineTerrainCache(int entries) {
		this(entries, 1);
	}

	private PristineTerrainCache(int entries, int level) {
		this.step = 1 << (Math.clamp(level, 1, 3) - 1);
		this.sections = new LinkedHashMap<>(16, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<CubePos, LevelChunkSection> eldest) {
				return this.size() > entries;
			}
		};
	}

	static PristineTerrainCache farVariant(int entries, int level) {
		return new PristineTerrainCache(entries, level);
	}

	/** The terrain section of cube cx, cy, cz, generated on first use. */
	LevelChunkSection section(LayeredChunkGenerator generator, int cx, int cy, int cz) {
		CubePos key = CubePos.of(cx, cy, cz);
		synchronized (this.sections) {
			LevelChunkSection cached = this.sections.get(key);
			if (cached != null) {
				return cached;
			}
		}
		LevelChunkSection section = new LevelChunkSection();
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				for (int y = 0; y < 16; y++) {
					BlockState state = generator.terrainBlock(cx * 16 + x - x % this.step, cy * 16 + y, cz * 16 + z - z % this.step);
					if (!state.isAir()) {
						section.setBlockState(x, y, z, state);
					}
				}
			}
		}
		synchronized (this.sections) {
			this.sections.put(key, section);
		}
		return section;
	}
}
