/*
 * Works out which vertical cube runs of each column in a far level-of-detail disc are worth
 * extracting, and in what order the columns are visited. effectiveRadius picks the disc radius
 * from the configured value, then a radius parsed from a generation config JSON, then a default.
 * orderedColumns then materialises the disc through FarLodRingOrder. For each column, columnRanges
 * clips the request span to the level, rejects columns whose merged content mask (from
 * contentMask) misses it, then builds a surface band, sky-band hulls and below-layer ranges from
 * probes of the column and its four edge neighbours. The surface-window helpers are separate:
 * guess a block window, reach down to neighbour floors, then grow while it is incomplete, up to a
 * size cap.
 */
package dev.mc3.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;

/** Which cubes of the far-LOD band the mod extracts. */
final class FarLodPlanner {

    /** Effective-radius clamp. */
    static final int MAX_RADIUS = 2_048;

    /** Far radius when neither the config nor World Gen V2 names one. */
    static final int DEFAULT_RADIUS = 128;

    /** Default forward/heading bias. */
    static final double DEFAULT_FORWARD_BIAS = 0.4;

    /** Most cubes a surface band may span at one (x, z). */
    static final int MAX_SURFACE_BAND_CUBES = 16;

    /**
     * All members are static, so the class is never instantiated.
     */
    private FarLodPlanner() {
    }

    /** An inclusive run of cube-Y levels; the empty range has {@code minY > maxY}. */
    record CubeRange(int minY, int maxY) {
        /**
         * Any range with minY > maxY is empty, but only (1, 0) equals this instance by record
         * equality, so test emptiness with isEmpty rather than equals.
         */
        static final CubeRange EMPTY = new CubeRange(1, 0);

        boolean isEmpty() {
            return minY > maxY;
        }

        int size() {
            // Inclusive count, for example (3, 5) gives 3; an empty range gives 0 rather than a
            // negative value.
            return isEmpty() ? 0 : maxY - minY + 1;
        }

        /** Smallest range containing both; an empty operand is ignored (letting callers accumulate from {@link #EMPTY}). */
        CubeRange hull(CubeRange other) {
            if (isEmpty()) {
                return other;
            }
            if (other.isEmpty()) {
                return this;
            }
            // The result also covers any gap between the operands: (0, 1) hull (5, 6) is (0, 6),
            // not a two-piece union.
            return new CubeRange(Math.min(minY, other.minY), Math.max(maxY, other.maxY));
        }
    }

    /**
     * Pack chunk (column) coordinates into a map key; the round-trip is exact for any two ints, including
     * negative values.
     */
    static long pack(int x, int z) {
        // Masking x stops a negative x from sign-extending into the high half; for example
        // pack(-1, 2) is 0x00000002_FFFFFFFF.
        return ((long) x & 0xFFFFFFFFL) | (((long) z) << 32);
    }

    static int unpackX(long packed) {
        // The cast keeps the low 32 bits, which restores x with its sign.
        return (int) packed;
    }

    static int unpackZ(long packed) {
        // The arithmetic shift brings the high half down and keeps z's sign; the cast then drops
        // the copied sign bits.
        return (int) (packed >> 32);
    }

    /**
     * Effective far-LOD radius: a positive {@code configured} radius wins, then a positive World Gen V2
     * {@code generationRadius} (passed in already read), then {@link #DEFAULT_RADIUS}; the result is clamped
     * to {@code [1, MAX_RADIUS]}.
     */
    static int effectiveRadius(int configured, OptionalInt worldGenV2Radius) {
        // Zero or negative values count as unset. For example, configured 0 with a parsed radius
        // of 5000 chooses 5000, which the clamp below lowers to 2048.
        int chosen = configured > 0 ? configured
                : (worldGenV2Radius.isPresent() && worldGenV2Radius.getAsInt() > 0)
                        ? worldGenV2Radius.getAsInt() : DEFAULT_RADIUS;
        return Math.clamp(chosen, 1, MAX_RADIUS);
    }

    /**
     * The {@code generationRadius} value of a World Gen V2 config JSON, if present, numeric, and positive;
     * empty otherwise. Any malformed input yields empty so the planner falls back to its own default.
     */
    static OptionalInt parseWorldGenV2Radius(String json) {
        try {
            // Gson throws a RuntimeException subclass on malformed text; the catch below turns
            // that into empty.
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return OptionalInt.empty();
            }
            JsonObject object = root.getAsJsonObject();
            JsonElement value = object.get("generationRadius");
            // A quoted number such as "128" is a string primitive, not a number, so it is rejected
            // here.
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return OptionalInt.empty();
            }
            int radius = value.getAsInt();
            // Zero and negative radii are reported as absent, matching effectiveRadius, which
            // ignores them anyway.
            return radius > 0 ? OptionalInt.of(radius) : OptionalInt.empty();
        } catch (RuntimeException notJson) {
            return OptionalInt.empty();
        }
    }

    /**
     * Every column of the disc in {@link FarLodRingOrder} order, materialised into a {@code long[]} of
     * {@link #pack packed} coordinates.
     */
    static long[] orderedColumns(int centreX, int centreZ, int radius, double dirX, double dirZ, double forwardBias) {
        FarLodRingOrder order = new FarLodRingOrder(centreX, centreZ, radius, dirX, dirZ, forwardBias);
        // toIntExact throws if the disc has more columns than an int can count. The array holds
        // the whole disc at once, about 13 million longs at the 2048 radius cap.
        long[] columns = new long[Math.toIntExact(order.total())];
        // Asking for the full length drains the iterator, so every disc column is written exactly
        // once.
        order.fill(columns, 0, columns.length);
        return columns;
    }

    /** The cube-Y a block-Y falls in. */
    static int cubeOf(int blockY) {
        // floorDiv rounds toward negative infinity, so block -1 is in cube -1 (not 0) and block 16
        // is in cube 1.
        return Math.floorDiv(blockY, 16);
    }

    /** Probe points within a 16×16 column: the centre, the edge midpoints and the corners, inset 1 block. */
    static final int[][] COVER_PROBE_OFFSETS = {
            {8, 8}, {1, 8}, {15, 8}, {8, 1}, {8, 15}, {1, 1}, {15, 15}, {1, 15}, {15, 1}};

    /** Depth of the surface window, in blocks. */
    static final int SURFACE_WINDOW_DEPTH = 16;

    /** Headroom added above the high hint when the surface window guess has no exact top. */
    static final int SURFACE_WINDOW_HINT_RISE = 40;

    /** Slack below neighbour floors in the surface window. */
    static final int SURFACE_WINDOW_NEIGHBOUR_SLACK = 8;

    /** Maximum height of a surface window, in blocks. */
    static final int MAX_SURFACE_WINDOW_BLOCKS = 1024;

    /** Cap on repeated surface window fills. */
    static final int MAX_SURFACE_WINDOW_FILLS = 5;

    /**
     * The cube containing the highest non-air block over the cover probes. {@code Integer.MIN_VALUE} when
     * there are no probes.
     */
    static int coverCeilingCube(int[] probeTops) {
        // Seeding with MIN_VALUE lets an empty array fall through to the sentinel below.
        int top = Integer.MIN_VALUE;
        for (int probeTop : probeTops) {
            top = Math.max(top, probeTop);
        }
        // Tops are treated as one past the highest block, so top 64 means block 63, which is cube
        // 3.
        return top == Integer.MIN_VALUE ? Integer.MIN_VALUE : cubeOf(top - 1);
    }

    /**
     * Surface band for a column whose non-air content reaches {@code surfaceTop}. The top cube is the
     * surface cube plus {@code marginAboveCubes} of headroom. The bottom cube follows the lower of the
     * column's own floor and the lowest neighbour floor (never below {@code emptyTop}), minus
     * {@code depthCubes - 1} cubes of slack; the band spans at most 16 cubes and is clamped to
     * {@code [minCubeY, maxCubeY]}.
     */
    static CubeRange surfaceBand(int surfaceTop, int floorTop, int lowestNeighbourFloorTop, int emptyTop,
                                 int depthCubes, int marginAboveCubes, int minCubeY, int maxCubeY) {
        // A surface that does not rise above emptyTop means the column has no content to band.
        if (surfaceTop <= emptyTop) {
            return CubeRange.EMPTY;
        }
        // For example, surfaceTop 70 gives block 69 in cube 4, and a margin of 2 makes the top
        // cube 6. A negative margin counts as 0.
        int topCube = cubeOf(surfaceTop - 1) + Math.max(marginAboveCubes, 0);
        // Each floor is first raised to at least emptyTop; then the lower of the two decides how
        // deep the band reaches.
        int lowestFloor = Math.min(Math.max(floorTop, emptyTop), Math.max(lowestNeighbourFloorTop, emptyTop));
        // `lowestFloor - 1` is the block just below the floor plane, so a floor on a cube seam selects the
        // cube beneath it.
        int bottomCube = cubeOf(Math.max(lowestFloor - 1, emptyTop)) - Math.max(depthCubes - 1, 0);
        // Limits the band to SURFACE_WINDOW_DEPTH (16) cubes ending at topCube, so a top cube of 6
        // keeps the bottom at -9 or higher.
        bottomCube = Math.max(bottomCube, topCube - SURFACE_WINDOW_DEPTH + 1);
        // Can return EMPTY when the band lies wholly outside the requested cube span.
        return clamp(bottomCube, topCube, minCubeY, maxCubeY);
    }

    /**
     * Band of a sky-open layer below its probe top: up to {@code nativeBlocks / 16} cubes (at least one)
     * ending at the cube of the highest block under the probe, kept within the layer and clamped to
     * {@code [minCubeY, maxCubeY]}.
     */
    static CubeRange skyBand(int probeTop, int layerMinY, int layerMaxY, int nativeBlocks,
                             int minCubeY, int maxCubeY) {
        // A probe top at or below the layer floor means the layer is open (empty) at that probe.
        if (probeTop <= layerMinY) {
            return CubeRange.EMPTY;
        }
        // A probe above the layer still ends the band in the layer's top cube.
        int topCube = cubeOf(Math.min(probeTop - 1, layerMaxY));
        // For example, nativeBlocks 40 gives 2 cubes: a top cube of 5 yields bottom 4, unless the
        // layer starts higher.
        int bottomCube = Math.max(cubeOf(layerMinY), topCube - Math.max(nativeBlocks / 16, 1) + 1);
        return clamp(bottomCube, topCube, minCubeY, maxCubeY);
    }

    /** An inclusive block-Y window. */
    record BlockWindow(int minY, int maxY) {
        int height() {
            // Inclusive count: (0, 15) has height 16.
            return maxY - minY + 1;
        }
    }

    private static int cubeFloor(int blockY) {
        // Start block of the cube holding blockY: -1 gives -16, 17 gives 16.
        return Math.floorDiv(blockY, 16) * 16;
    }

    /** Initial surface window guessed from low/high surface hints, clipped to {@code [clipMin, clipMax]}. */
    static BlockWindow surfaceWindowGuess(int lowHint, int highHint, boolean exact,
                                          int seaLevel, int clipMin, int clipMax) {
        // An exact high hint needs only 8 blocks of headroom, not 40.
        int rise = exact ? 8 : SURFACE_WINDOW_HINT_RISE;
        // The top never falls below two blocks above sea level.
        int top = Math.max(highHint + rise, seaLevel + 2);
        // An exact low hint reaches 8 blocks deeper. Example: low 60, not exact, gives
        // cubeFloor(44) = 32.
        int minY = Math.max(clipMin, cubeFloor(lowHint - SURFACE_WINDOW_DEPTH - (exact ? 8 : 0)));
        // The top is aligned to the last block of its cube. Continuing the example with high 70,
        // sea 63 and clip [-64, 319]: top is 110 and maxY is 111, so the window is [32, 111].
        int maxY = Math.min(clipMax, cubeFloor(top) + 15);
        if (minY > maxY) {
            // The guess misses the clipped span: take its top when the hint lies above it, else its bottom.
            if (lowHint > clipMax) {
                // A window ending at clipMax that starts one cube below clipMax's cube; clipMax
                // 319 gives [288, 319].
                int windowMinY = Math.max(clipMin, cubeFloor(clipMax) - 16);
                return new BlockWindow(windowMinY, clipMax);
            }
            // Otherwise a window of up to 32 blocks starting at clipMin.
            return new BlockWindow(clipMin, Math.min(clipMax, clipMin + 31));
        }
        return new BlockWindow(minY, maxY);
    }

    /**
     * Extend the window's bottom down to the lowest neighbour floor plus {@code depthCubes - 1} cubes of
     * slack, but no lower than 240 blocks below the window's top cube or {@code clipMin}.
     */
    static BlockWindow surfaceWindowReach(BlockWindow window, int lowestNeighbourFloorTop,
                                          int emptyTop, int depthCubes, int clipMin) {
        // A neighbour floor below the layer's empty top is raised to it.
        int floorTop = Math.max(lowestNeighbourFloorTop, emptyTop);
        // Starts from the cube of the block under the floor, then goes depthCubes - 1 more cubes
        // down.
        int wanted = cubeFloor(Math.max(floorTop - 1, emptyTop))
                - Math.max(depthCubes - 1, 0) * 16;
        // Example: maxY 111 lies in cube start 96, so the bottom may go no lower than -144.
        int limit = cubeFloor(window.maxY()) - 240;
        int minY = Math.max(clipMin, Math.max(wanted, limit));
        // Only ever lowers minY; when there is nothing to extend, the given window is returned as
        // is.
        return minY < window.minY() ? new BlockWindow(minY, window.maxY()) : window;
    }

    /** True when both the bottom and the top cube of {@code window} are inside the near-view box. */
    static boolean windowInsideNearView(BlockWindow window, int cubeX, int cubeZ,
                                        int centreX, int centreY, int centreZ,
                                        int horizontalRadius, int verticalRadius) {
        // Checking only the two end cubes is enough: x and z are fixed and the box is an interval
        // in Y, so every cube between them is inside too.
        int bottomCubeY = cubeOf(window.minY());
        int topCubeY = cubeOf(window.maxY());
        return insideNearView(cubeX, bottomCubeY, cubeZ, centreX, centreY, centreZ,
                horizontalRadius, verticalRadius)
                && insideNearView(cubeX, topCubeY, cubeZ, centreX, centreY, centreZ,
                horizontalRadius, verticalRadius);
    }

    /**
     * True when the window holds the highest surface top (or already reaches {@code clipMax}) and reaches
     * 16 blocks below the lowest floor (or already reaches {@code clipMin}).
     */
    static boolean surfaceWindowComplete(BlockWindow window, int maxSurfaceTop, int minFloorTop,
                                         int clipMin, int clipMax) {
        // The top is satisfied either by holding the surface or by being stuck at the clip limit,
        // where it cannot grow further.
        boolean topFree = maxSurfaceTop <= window.maxY() || window.maxY() >= clipMax;
        // For example, minFloorTop 40 needs window.minY() at or below 24.
        boolean floorInside = minFloorTop - 16 >= window.minY()
                || window.minY() <= clipMin;
        return topFree && floorInside;
    }

    /** Grow the window towards the surface top and floor it has not yet covered, up to the size cap. */
    static BlockWindow surfaceWindowGrow(BlockWindow window, int maxSurfaceTop, int minFloorTop,
                                         int clipMin, int clipMax) {
        // The step is at least 32 blocks; beyond that it is the height rounded down to whole
        // cubes, so the window roughly doubles each time (height 80 gives step 80).
        int step = Math.max(SURFACE_WINDOW_DEPTH * 2, cubeFloor(window.height()));
        int minY = window.minY();
        int maxY = window.maxY();
        // Exactly the negation of the top test in surfaceWindowComplete. The top moves by a whole
        // step, not just to the surface top.
        if (maxSurfaceTop > window.maxY() && window.maxY() < clipMax) {
            maxY = Math.min(clipMax, window.maxY() + step);
        }
        // Exactly the negation of the floor test in surfaceWindowComplete.
        if (minFloorTop - 16 < window.minY() && window.minY() > clipMin) {
            // A floor already inside the window needs only 16 blocks under it; a floor below the
            // window is approached one step at a time.
            int wanted = minFloorTop > window.minY()
                    ? cubeFloor(minFloorTop - 16)
                    : window.minY() - step;
            // Grow by at least one cube.
            minY = Math.max(clipMin, Math.min(wanted, window.minY() - SURFACE_WINDOW_DEPTH));
        }
        // Over the cap, the top is kept and the bottom raised. Example: maxY 1119 gives
        // cubeFloor(111) = 96, a height of exactly 1024. This can undo the bottom's growth, so
        // repeated grows may return the window unchanged while it is still incomplete.
        if (maxY - minY + 1 > MAX_SURFACE_WINDOW_BLOCKS) {
            minY = Math.max(minY, cubeFloor(maxY - MAX_SURFACE_WINDOW_BLOCKS + 16));
        }
        // Returns the same instance when neither side moved.
        return minY == window.minY() && maxY == window.maxY() ? window : new BlockWindow(minY, maxY);
    }

    /**
     * The cube runs covered by the given block layers: sorted by bottom, with overlapping or touching runs
     * merged into one.
     */
    static CubeRange[] contentMask(int[] layerMinY, int[] layerMaxY) {
        // layerMinY and layerMaxY are parallel arrays, and each layer becomes its inclusive cube
        // span.
        List<CubeRange> sorted = new ArrayList<>();
        for (int i = 0; i < layerMinY.length; i++) {
            sorted.add(new CubeRange(cubeOf(layerMinY[i]), cubeOf(layerMaxY[i])));
        }
        // Sorting by bottom means each run only has to be compared with the last merged run.
        sorted.sort(Comparator.comparingInt(CubeRange::minY));
        List<CubeRange> merged = new ArrayList<>();
        for (CubeRange range : sorted) {
            CubeRange last = merged.isEmpty() ? null : merged.getLast();
            // The +1 joins touching runs: (0, 2) and (3, 5) become (0, 5), while (0, 2) and (4, 5)
            // stay apart. Using hull means a run nested inside the last one never shrinks it.
            if (last != null && range.minY() <= last.maxY() + 1) {
                merged.set(merged.size() - 1, last.hull(range));
            } else {
                merged.add(range);
            }
        }
        return merged.toArray(CubeRange[]::new);
    }

    /** Whether any run of {@code mask} intersects {@code [minCubeY, maxCubeY]}. */
    static boolean maskIntersects(CubeRange[] mask, int minCubeY, int maxCubeY) {
        for (CubeRange range : mask) {
            // Plain interval overlap; an empty mask never intersects.
            if (range.minY() <= maxCubeY && range.maxY() >= minCubeY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ceiling band of a below-layer: up to {@code depthCubes} cubes (at least one) starting at the cube of
     * the ceiling probe, kept within the layer and clamped to {@code [minCubeY, maxCubeY]}.
     */
    static CubeRange ceilingBand(int bottomProbe, int layerMinY, int layerMaxY, int depthCubes,
                                 int minCubeY, int maxCubeY) {
        // A probe above the layer top means the layer has no ceiling at this column.
        if (bottomProbe > layerMaxY) {
            return CubeRange.EMPTY; // no ceiling within the layer
        }
        // A probe below the layer floor is raised to it, so the band starts no lower than the
        // layer.
        int bottomCube = cubeOf(Math.max(bottomProbe, layerMinY));
        // Example: probe 35 is in cube 2, so depth 3 gives top cube 4, capped at the layer's top
        // cube.
        int topCube = Math.min(bottomCube + Math.max(depthCubes, 1) - 1, cubeOf(layerMaxY));
        return clamp(bottomCube, topCube, minCubeY, maxCubeY);
    }

    /**
     * Cube runs of a below-layer column, from per-probe {@code tops} / {@code bottoms} ordered centre,
     * {@code -x, +x, -z, +z}. Returns, in order: the hull of the sky and ceiling bands below
     * {@code hullMaxCubeY}; the top faces and the undersides reaching above it; and a wall band for an
     * open centre column with an open side neighbour, also only when it reaches above it.
     */
    static List<CubeRange> belowLayerRanges(int[] tops, int[] bottoms, int layerMinY, int layerMaxY,
                                            int depthCubes, int minCubeY, int maxCubeY,
                                            int hullMaxCubeY) {
        // hullHi splits the span. For example, maxCubeY 10 with hullMaxCubeY 4 keeps the hull
        // within cube 4, while the face, underside and wall runs may reach cube 10.
        int hullHi = Math.min(maxCubeY, hullMaxCubeY);
        CubeRange hull = CubeRange.EMPTY;
        CubeRange topFaces = CubeRange.EMPTY;
        CubeRange undersides = CubeRange.EMPTY;
        for (int o = 0; o < tops.length; o++) {
            // depthCubes * 16 gives skyBand the same cube count that ceilingBand gets from
            // depthCubes.
            hull = hull.hull(skyBand(tops[o], layerMinY, layerMaxY, depthCubes * 16, minCubeY, hullHi));
            hull = hull.hull(ceilingBand(bottoms[o], layerMinY, layerMaxY, depthCubes, minCubeY, hullHi));
            // The separate runs exist only when the split actually cuts the span; otherwise the
            // hull alone covers everything.
            if (hullHi < maxCubeY) {
                topFaces = topFaces.hull(skyBand(tops[o], layerMinY, layerMaxY, depthCubes * 16, minCubeY, maxCubeY));
                undersides = undersides.hull(ceilingBand(bottoms[o], layerMinY, layerMaxY, depthCubes,
                        minCubeY, maxCubeY));
            }
        }
        // If every per-probe band lies at or below hullHi, clamping to hullHi left them intact and
        // the hull already contains them.
        if (!topFaces.isEmpty() && topFaces.maxY() <= hullHi) {
            topFaces = CubeRange.EMPTY;
        }
        if (!undersides.isEmpty() && undersides.maxY() <= hullHi) {
            undersides = CubeRange.EMPTY;
        }
        CubeRange wall = CubeRange.EMPTY;
        // The centre column has content in the layer while a side neighbour is open: keep its side as a wall.
        if (hullHi < maxCubeY && tops.length > 1 && tops[0] > layerMinY) {
            boolean openSide = false;
            for (int o = 1; o < tops.length; o++) {
                openSide |= tops[o] <= layerMinY;
            }
            if (openSide) {
                // Only the centre's own sky and ceiling bands, over the full span.
                wall = skyBand(tops[0], layerMinY, layerMaxY, depthCubes * 16, minCubeY, maxCubeY)
                        .hull(ceilingBand(bottoms[0], layerMinY, layerMaxY, depthCubes, minCubeY, maxCubeY));
                if (!wall.isEmpty() && wall.maxY() <= hullHi) {
                    wall = CubeRange.EMPTY;
                }
            }
        }
        // Always four entries in this fixed order, any of which may be EMPTY; the list is
        // unmodifiable.
        return List.of(hull, topFaces, undersides, wall);
    }

    /** One cached layer within a column: its block-Y span and native height in blocks. */
    record LayerSpan(int minY, int maxY, int nativeHeight) {
        CubeRange cubes() {
            // The inclusive cube span of the layer; columnRanges passes nativeHeight to skyBand as
            // its nativeBlocks.
            return new CubeRange(cubeOf(minY), cubeOf(maxY));
        }
    }

    /** Read access to a column's cached layer probes. */
    interface ColumnProbes {
        /**
         * Arguments are column coordinates. columnRanges queries the column and its four edge
         * neighbours, so an implementation must answer for neighbours too.
         */
        int primarySurface(int cx, int cz);

        int primaryFloor(int cx, int cz);

        int skyTop(int layer, int cx, int cz);

        int belowTop(int layer, int cx, int cz);

        int belowBottom(int layer, int cx, int cz);
    }

    /** The column itself and its four edge neighbours: centre, {@code -x, +x, -z, +z}. */
    private static final int[][] NEIGHBOUR_OFFSETS = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    /**
     * Cube ranges one column must extract within the request's cube span: the primary surface band when
     * {@code primarySurface} is set, a sky band hull per sky layer and the below-layer ranges per below
     * layer, each only for layers intersecting the span. {@code null} when the span is empty or misses the
     * content mask.
     */
    static List<CubeRange> columnRanges(int cx, int cz, FarLodGeneration.ColumnRequest request,
                                        int levelMinCubeY, int levelMaxCubeY, CubeRange[] contentMask,
                                        LayerSpan primary, LayerSpan[] sky, LayerSpan[] below,
                                        int depthCubes, boolean decorate, boolean primarySurface,
                                        ColumnProbes probes) {
        // The working span is the request's cube span intersected with the level's cube span.
        int lo = Math.max(levelMinCubeY, request.minCubeY());
        int hi = Math.min(levelMaxCubeY, request.maxCubeY());
        // null means there is nothing to do. Otherwise a list is returned, which may still be
        // empty or contain EMPTY ranges.
        if (lo > hi || !maskIntersects(contentMask, lo, hi)) {
            return null;
        }
        List<CubeRange> ranges = new ArrayList<>(1 + sky.length + 3 * below.length);
        // The primary layer goes through the same single-run mask test as the other layers.
        if (primarySurface && maskIntersects(new CubeRange[] {primary.cubes()}, lo, hi)) {
            int surfaceTop = probes.primarySurface(cx, cz);
            int floorTop = probes.primaryFloor(cx, cz);
            // The lowest floor among the four edge neighbours; the column's own floor is passed
            // separately.
            int lowestNeighbourFloor = Math.min(
                    Math.min(probes.primaryFloor(cx - 1, cz), probes.primaryFloor(cx + 1, cz)),
                    Math.min(probes.primaryFloor(cx, cz - 1), probes.primaryFloor(cx, cz + 1)));
            // primary.minY() serves as the empty top, and decoration adds a second cube of
            // headroom above the surface.
            ranges.add(surfaceBand(surfaceTop, floorTop, lowestNeighbourFloor,
                    primary.minY(), depthCubes, decorate ? 2 : 1, lo, hi));
        }
        for (int i = 0; i < sky.length; i++) {
            if (!maskIntersects(new CubeRange[] {sky[i].cubes()}, lo, hi)) {
                continue;
            }
            CubeRange hull = CubeRange.EMPTY;
            // Taking the hull over the centre and its four neighbours keeps height steps at the
            // column's edges inside the band.
            for (int[] offset : NEIGHBOUR_OFFSETS) {
                int top = probes.skyTop(i, cx + offset[0], cz + offset[1]);
                hull = hull.hull(skyBand(top, sky[i].minY(), sky[i].maxY(), sky[i].nativeHeight(), lo, hi));
            }
            // Added even when EMPTY, so there is one entry per intersecting sky layer.
            ranges.add(hull);
        }
        for (int i = 0; i < below.length; i++) {
            if (!maskIntersects(new CubeRange[] {below[i].cubes()}, lo, hi)) {
                continue;
            }
            int[] tops = new int[NEIGHBOUR_OFFSETS.length];
            int[] bottoms = new int[NEIGHBOUR_OFFSETS.length];
            for (int o = 0; o < NEIGHBOUR_OFFSETS.length; o++) {
                // Filled in NEIGHBOUR_OFFSETS order, with index 0 as the centre, which
                // belowLayerRanges relies on.
                tops[o] = probes.belowTop(i, cx + NEIGHBOUR_OFFSETS[o][0], cz + NEIGHBOUR_OFFSETS[o][1]);
                bottoms[o] = probes.belowBottom(i, cx + NEIGHBOUR_OFFSETS[o][0], cz + NEIGHBOUR_OFFSETS[o][1]);
            }
            // Adds four entries per intersecting below layer.
            ranges.addAll(belowLayerRanges(tops, bottoms, below[i].minY(), below[i].maxY(), depthCubes, lo, hi,
                    request.belowHullMaxCubeY()));
        }
        return ranges;
    }

    /**
     * Clamp each {@code {bottomCube, topCube}} of {@code extra} to {@code [minCubeY, maxCubeY]} and append
     * those that stay non-empty to {@code ranges}.
     */
    static void addExtraCubes(List<CubeRange> ranges, int[][] extra, int minCubeY, int maxCubeY) {
        // Each pair must hold at least two values, {bottomCube, topCube}.
        for (int[] pair : extra) {
            CubeRange range = clamp(pair[0], pair[1], minCubeY, maxCubeY);
            if (!range.isEmpty()) {
                ranges.add(range);
            }
        }
    }

    /**
     * Vertical cube distance from the viewer's cube to the span {@code [minCubeY, maxCubeY]}: {@code 0}
     * while the viewer is inside the span.
     */
    static int verticalGap(int viewerCubeY, int minCubeY, int maxCubeY) {
        // Examples: viewer 2 with span [5, 9] gives 3, viewer 12 gives 3, and viewer 7 gives 0.
        return viewerCubeY < minCubeY ? minCubeY - viewerCubeY : Math.max(viewerCubeY - maxCubeY, 0);
    }

    /** Squared Euclidean distance of a chunk/cube offset; monotonic in the true distance without a {@code sqrt}. */
    static long distanceSquared3d(long dxChunks, long dzChunks, long dyCubes) {
        // Adds chunk and cube offsets directly, treating both as one unit. This holds because
        // cubeOf makes a cube 16 blocks high, matching the 16-block column width.
        return dxChunks * dxChunks + dzChunks * dzChunks + dyCubes * dyCubes;
    }

    /** {@code cubeYs} sorted by distance from {@code centreCubeY}, ties broken by the lower cube-Y first. */
    static int[] nearestFirst(int[] cubeYs, int centreCubeY) {
        // The difference is taken in long so extreme ints cannot overflow. Example: centre 5 with
        // [4, 6, 5] gives 5, 4, 6.
        return Arrays.stream(cubeYs).boxed()
                .sorted(Comparator.comparingLong((Integer y) -> Math.abs((long) y - centreCubeY))
                        .thenComparingInt(y -> y))
                .mapToInt(Integer::intValue)
                .toArray();
    }

    /**
     * Clamp the inclusive range {@code [bottomCube, topCube]} to {@code [minCubeY, maxCubeY]}; empty when
     * they do not overlap.
     */
    private static CubeRange clamp(int bottomCube, int topCube, int minCubeY, int maxCubeY) {
        int low = Math.max(bottomCube, minCubeY);
        int high = Math.min(topCube, maxCubeY);
        return low > high ? CubeRange.EMPTY : new CubeRange(low, high);
    }

    /** Whether a cube lies inside a Chebyshev box in cube coordinates; computed in {@code long} to avoid overflow. */
    static boolean insideNearView(int cubeX, int cubeY, int cubeZ, int centreX, int centreY, int centreZ,
                                  int horizontalRadius, int verticalRadius) {
        // Long differences keep extreme coordinates, such as MIN_VALUE against MAX_VALUE, from
        // wrapping to a small value.
        return Math.abs((long) cubeX - centreX) <= horizontalRadius
                && Math.abs((long) cubeZ - centreZ) <= horizontalRadius
                && Math.abs((long) cubeY - centreY) <= verticalRadius;
    }
}
