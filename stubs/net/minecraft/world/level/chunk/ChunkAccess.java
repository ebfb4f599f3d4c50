/* Stand-in for Minecraft's ChunkAccess (not the real game): a column of sections with its heightmaps. */
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Concrete here, unlike the game's ChunkAccess, which is abstract, so this stub can be built
 * directly from a minimum Y and a height.
 */
public class ChunkAccess {
	private final int minY;
	private final LevelChunkSection[] sections;
	private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

	public ChunkAccess(int minY, int height) {
		this.minY = minY;
		this.sections = new LevelChunkSection[height >> 4];
		for (int i = 0; i < this.sections.length; i++) {
			this.sections[i] = new LevelChunkSection();
		}
	}

	public int getMinY() {
		return this.minY;
	}

	public int getHeight() {
		return this.sections.length << 4;
	}

	public LevelChunkSection[] getSections() {
		return this.sections;
	}

	public LevelChunkSection getSection(int index) {
		return this.sections[index];
	}

	public int getSectionIndex(int blockY) {
		return (blockY >> 4) - (this.minY >> 4);
	}

	public int getSectionYFromSectionIndex(int index) {
		return index + (this.minY >> 4);
	}

	public int getHighestFilledSectionIndex() {
		for (int i = this.sections.length - 1; i >= 0; i--) {
			if (!this.sections[i].hasOnlyAir()) {
				return i;
			}
		}
		return -1;
	}

	public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
		return this.heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
	}
}
