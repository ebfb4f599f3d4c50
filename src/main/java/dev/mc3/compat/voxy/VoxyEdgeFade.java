/*
 * Computes the section distance handed to Voxy for its fade on cubic levels: the far radius less a
 * rim that widens with it, converted to section units, used only when shorter than Voxy's own
 * distance yet still ending beyond the vanilla render distance. The system property and the
 * configured flag both go to Mc3Config, which decides whether the patch is on.
 */
package dev.mc3.compat.voxy;

import dev.mc3.Mc3Config;

/**
 * Pulls Voxy 0.2.19's fade distance in to the edge of MC3's far terrain on cubic
 * levels, so the fade never runs past where far terrain actually ends.
 */
public final class VoxyEdgeFade {
    /** Chunks per Voxy section-distance unit. */
    static final float CHUNKS_PER_SECTION_UNIT = 32.0F;

    /** Blocks per chunk. */
    static final float BLOCKS_PER_CHUNK = 16.0F;

    /** Base fade rim, in chunks. */
    static final int RIM_MARGIN_CHUNKS = 2;

    /** Re-plan step, in chunks. */
    static final int REPLAN_MOVE_CHUNKS = 4;

    /**
     * The rim stays at two chunks until the far radius reaches 320 chunks, then
     * grows by one chunk per further 64.
     */
    static int rimMarginChunks(int farRadiusChunks) {
        // Example: 300 chunks gives 300/64 = 4, so the margin is 2; 320 gives 5 - 4 = 1 extra, a
        // margin of 3; 640 gives 10 - 4 = 6 extra, a margin of 8.
        return RIM_MARGIN_CHUNKS + Math.max(0, Math.max(REPLAN_MOVE_CHUNKS, farRadiusChunks / 64)
                - REPLAN_MOVE_CHUNKS);
    }

    /**
     * Read once at class load; null when the property is not set.
     */
    private static final String OVERRIDE = System.getProperty("mc3.voxyEdgeFade");

    private VoxyEdgeFade() {
    }

    public static boolean appliesTo(String voxyVersion) {
        return voxyVersion != null && voxyVersion.startsWith("0.2.19");
    }

    public static boolean enabled(boolean configured) {
        return Mc3Config.voxyEdgeFadeEffective(OVERRIDE, configured);
    }

    /**
     * Hands Voxy a shorter section distance when the far terrain ends before it;
     * the patch never lengthens the fade.
     */
    public static float fadeSectionDistance(
            float voxySectionDistance,
            boolean cubicLevel,
            boolean farTerrainEnabled,
            int farRadiusChunks,
            int vanillaRenderDistanceChunks) {
        int margin = rimMarginChunks(farRadiusChunks);
        // A far radius no larger than its rim leaves no distance to fade over, so Voxy's value
        // stays.
        if (!cubicLevel || !farTerrainEnabled || farRadiusChunks <= margin) {
            return voxySectionDistance;
        }

        // The far terrain's edge, less the rim, in section units.
        float fed = (farRadiusChunks - margin) / CHUNKS_PER_SECTION_UNIT;
        // Example: a far radius of 258 chunks has margin 2, so fed is 256 / 32 = 8; Voxy at 12
        // makes 8 a candidate, Voxy at 8 or less keeps Voxy's value.
        if (fed >= voxySectionDistance) {
            return voxySectionDistance;
        }
        // Keep Voxy's own fade when the shortened fade would end inside the vanilla render distance.
        if (fadeEndBlocks(fed) <= vanillaRenderDistanceChunks * BLOCKS_PER_CHUNK) {
            return voxySectionDistance;
        }
        return fed;
    }

    /** Where the fade ends, in blocks, for a given section distance. */
    static float fadeEndBlocks(float sectionDistance) {
        // One section unit spans 32 chunks of 16 blocks, 512 blocks, and the fade ends 32 blocks
        // short: 8 units end at 4064 blocks.
        return sectionDistance * BLOCKS_PER_CHUNK * CHUNKS_PER_SECTION_UNIT - 32.0F;
    }
}
