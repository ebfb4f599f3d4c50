/*
 * Computes heightmap heights for chunks taller than 1024 blocks by walking chunk sections from the
 * top down instead of reading every block. heightBelow walks down one column from a given Y,
 * jumping over whole sections whose palette rules out a match and reading block by block only in
 * sections that may hold one. prime fills each requested heightmap by scanning every column from
 * the highest filled section down, skipping all-air sections. It moves to the next column once
 * every requested type has found its topmost match.
 */
package dev.mc3.worldgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Heightmap primer for extended-height chunks; scans vanilla sections so open cavities can be stepped below.
 */
public final class SparseHeightmapPrimer {

    private static final int TALL_CHUNK_HEIGHT = 1024;

    private SparseHeightmapPrimer() {}

    public static boolean shouldUse(ChunkAccess chunk) {
        // The comparison is strict, so a chunk exactly 1024 blocks tall is not handled here.
        return chunk.getHeight() > TALL_CHUNK_HEIGHT;
    }

    public static int heightBelow(
            final ChunkAccess chunk,
            final Predicate<BlockState> isOpaque,
            final int localX,
            final int blockY,
            final int localZ) {
        // The search starts one block below blockY, so the block at blockY itself is never tested.
        int candidateY = blockY - 1;
        final int minY = chunk.getMinY();
        while (candidateY >= minY) {
            final int sectionIndex = chunk.getSectionIndex(candidateY);
            final LevelChunkSection section = chunk.getSection(sectionIndex);
            // A true answer only means the section's palette may contain a matching state, so the
            // per-block loop still has to confirm it.
            if (section.maybeHas(isOpaque)) {
                final int sectionMinY =
                        SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
                // Clamping to minY keeps the scan from going below the chunk's bottom.
                final int stopY = Math.max(minY, sectionMinY);
                for (; candidateY >= stopY; candidateY--) {
                    final BlockState candidate =
                            section.getBlockState(localX, SectionPos.sectionRelative(candidateY), localZ);
                    if (isOpaque.test(candidate)) {
                        // The result is the height one above the matching block; a match at Y 63
                        // returns 64.
                        return candidateY + 1;
                    }
                }
            } else {
                // Skips the whole section: a section with section Y 3 spans blocks 48 to 63, so
                // the next candidate becomes 47.
                candidateY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex)) - 1;
            }
        }
        // With no match anywhere below, the chunk's minimum Y is returned.
        return minY;
    }

    public static int prime(final ChunkAccess chunk, final Set<Heightmap.Types> types) {
        // An empty request returns 0 without creating any heightmap.
        if (types.isEmpty()) {
            return 0;
        }
        final Heightmap.Types[] requestedTypes = types.toArray(Heightmap.Types[]::new);
        final Heightmap[] heightmaps = new Heightmap[requestedTypes.length];
        for (int i = 0; i < requestedTypes.length; i++) {
            heightmaps[i] = chunk.getOrCreateHeightmapUnprimed(requestedTypes[i]);
        }

        final LevelChunkSection[] sections = chunk.getSections();
        final int topSection = chunk.getHighestFilledSectionIndex();
        int inspected = 0;
        final boolean[] found = new boolean[requestedTypes.length];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The flags are reset for each column, so each type records only the topmost match
                // within that column.
                Arrays.fill(found, false);
                int remaining = requestedTypes.length;
                scan:
                for (int sectionIndex = topSection; sectionIndex >= 0; sectionIndex--) {
                    final LevelChunkSection section = sections[sectionIndex];
                    if (section.hasOnlyAir()) {
                        continue;
                    }
                    final int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
                    for (int localY = 15; localY >= 0; localY--) {
                        final BlockState state = section.getBlockState(x, localY, z);
                        // The count covers block reads across all 256 columns and is the method's
                        // result.
                        inspected++;
                        // For section Y 3 and local Y 5, this gives block Y 53.
                        final int blockY = SectionPos.sectionToBlockCoord(sectionY, localY);
                        for (int i = 0; i < requestedTypes.length; i++) {
                            if (!found[i] && requestedTypes[i].isOpaque().test(state)) {
                                heightmaps[i].update(x, blockY, z, state);
                                found[i] = true;
                                remaining--;
                            }
                        }
                        // A type with no match in a column leaves its heightmap untouched for that
                        // column.
                        if (remaining == 0) {
                            break scan;
                        }
                    }
                }
            }
        }
        return inspected;
    }
}
