/*
 * Defines the Y ranges Voxy sections and top-level nodes may take, in a normal and a repacked
 * layout, and sizes the top-level node table for a circular ring of columns. Ring sizes count
 * lattice columns within the radius times WINDOW_ROWS; radii up to BASE_SAFE_RING_RADIUS keep the
 * doubled fixed capacity, and larger radii up to 65 get their exact count with one extra ring. The
 * two search methods turn capacities back into radii.
 */
package dev.mc3.compat.voxy;

/**
 * Structural limits shared by Voxy's reader, renderer, and query members: section
 * and top-level Y ranges, and the top-level node capacity needed for a ring radius.
 */
public final class VoxySectionYBounds {

    public static final int MIN_SECTION_Y = -128;
    public static final int MAX_SECTION_Y = 127;

    /**
     * Shifting by 4 puts 16 sections in each top-level row: -128 >> 4 is -8 and 127 >> 4 is 7, so
     * TOP_LEVEL_ROW_COUNT is 16 and WINDOW_ROWS 32.
     */
    public static final int MIN_TOP_LEVEL_Y = MIN_SECTION_Y >> 4;
    public static final int MAX_TOP_LEVEL_Y = MAX_SECTION_Y >> 4;

    public static final int TOP_LEVEL_ROW_COUNT = MAX_TOP_LEVEL_Y - MIN_TOP_LEVEL_Y + 1;

    public static final int VOXY_TOP_LEVEL_NODE_CAPACITY = 200000;
    public static final int TOP_LEVEL_NODE_CAPACITY = VOXY_TOP_LEVEL_NODE_CAPACITY * 2;

    public static final int VOXY_MAX_RENDER_DISTANCE_UNITS = 64;
    public static final int VOXY_MAX_RING_RADIUS = VOXY_MAX_RENDER_DISTANCE_UNITS + 1;
    public static final long TOP_LEVEL_NODE_BYTES = 4L;

    public static final int MAX_SAFE_RING_RADIUS = VOXY_MAX_RING_RADIUS;

    /**
     * WINDOW_ROWS is a compile-time constant, so it is already 32 here though declared below; this
     * field must stay above MAX_TOP_LEVEL_NODE_CAPACITY, which reads it through
     * topLevelNodeCapacityFor.
     */
    public static final int BASE_SAFE_RING_RADIUS =
            largestRingRadiusWithin(TOP_LEVEL_NODE_CAPACITY);

    public static final int MAX_TOP_LEVEL_NODE_CAPACITY =
            topLevelNodeCapacityFor(MAX_SAFE_RING_RADIUS);

    public static final int REPACKED_MIN_TOP_LEVEL_Y = -128;
    public static final int REPACKED_MAX_TOP_LEVEL_Y = 127;

    public static final int WINDOW_ROWS = TOP_LEVEL_ROW_COUNT * 2;

    private VoxySectionYBounds() {
    }

    /** Repacked layouts accept section Y in {@code [-2048, 2047]}. */
    public static boolean isSectionYInRange(int sectionY, boolean repacked) {
        return repacked ? sectionY >= -2048 && sectionY <= 2047
                : isSectionYInRange(sectionY);
    }

    public static int clampTopLevelY(int topLevelY, boolean repacked) {
        // Repacked top-level Y clamps to [-128, 127], the normal layout to [-8, 7], so 20 becomes
        // 7 there.
        return repacked ? Math.max(REPACKED_MIN_TOP_LEVEL_Y, Math.min(REPACKED_MAX_TOP_LEVEL_Y, topLevelY))
                : clampTopLevelY(topLevelY);
    }

    public static boolean isSectionYInRange(int sectionY) {
        return sectionY >= MIN_SECTION_Y && sectionY <= MAX_SECTION_Y;
    }

    public static int clampTopLevelY(int topLevelY) {
        return Math.max(MIN_TOP_LEVEL_Y, Math.min(MAX_TOP_LEVEL_Y, topLevelY));
    }

    /** Caps the ring radius at the safe maximum on cubic levels. */
    public static int effectiveRingRadius(int requestedRadius, boolean cubicLevel) {
        return cubicLevel ? Math.min(requestedRadius, MAX_SAFE_RING_RADIUS) : requestedRadius;
    }

    /** Counts the X/Z columns whose Euclidean distance from center is at most radius. */
    public static long ringCellCount(int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Ring radius must be non-negative");
        }
        long cells = 0;
        long radiusSquared = (long) radius * radius;
        for (long x = -radius; x <= radius; x++) {
            // Integer half-width of the circle at column x. Example: radius 2 gives half-widths 0,
            // 1, 2, 1, 0 for x = -2..2, so 1 + 3 + 5 + 3 + 1 = 13 columns.
            int halfWidth = (int) Math.sqrt(radiusSquared - x * x);
            cells += 2L * halfWidth + 1L;
        }
        return cells;
    }

    public static long topLevelNodeCount(int radius, int verticalRows) {
        if (verticalRows <= 0) {
            throw new IllegalArgumentException("Vertical row count must be positive");
        }
        // Example: radius 1 has 5 columns, so 32 rows give 160 nodes.
        return ringCellCount(radius) * verticalRows;
    }

    /** The ring radius that covers a section render distance. */
    public static int ringRadiusForDistance(float sectionRenderDistance) {
        // Adds one ring beyond the distance and rounds up: 8.0 gives 9, 8.2 gives 10.
        return (int) Math.ceil(sectionRenderDistance + 1f);
    }

    public static int topLevelNodeCapacityFor(int requestedRadius) {
        // Negative requests count as 0 and requests over 65 as 65.
        int radius = Math.max(0, Math.min(requestedRadius, MAX_SAFE_RING_RADIUS));
        // Radii the fixed capacity covers keep it, so no radius gets less than
        // TOP_LEVEL_NODE_CAPACITY.
        if (radius <= BASE_SAFE_RING_RADIUS) {
            return TOP_LEVEL_NODE_CAPACITY;
        }
        // One extra ring of margin.
        return (int) topLevelNodeCount(radius + 1, WINDOW_ROWS);
    }

    /**
     * Largest ring radius, up to the safe maximum, whose capacity from
     * {@link #topLevelNodeCapacityFor} fits a built capacity of {@code builtCapacity} nodes.
     */
    public static int largestRingRadiusFitting(long builtCapacity) {
        int radius = 0;
        // Every radius up to BASE_SAFE_RING_RADIUS needs TOP_LEVEL_NODE_CAPACITY, so a built
        // capacity below it yields 0 and one at or above it yields at least BASE_SAFE_RING_RADIUS.
        while (radius < MAX_SAFE_RING_RADIUS
                && topLevelNodeCapacityFor(radius + 1) <= builtCapacity) {
            radius++;
        }
        return radius;
    }

    /**
     * Largest ring radius whose exact top-level footprint fits in {@code capacity}.
     * Radius zero is the floor, so the result is never negative.
     */
    public static int largestRingRadiusWithin(long capacity) {
        int radius = 0;
        // No upper cap here; the loop ends because the footprint grows with the radius, and a
        // capacity below 160, the radius-1 footprint, yields 0.
        while (topLevelNodeCount(radius + 1, WINDOW_ROWS) <= capacity) {
            radius++;
        }
        return radius;
    }
}
