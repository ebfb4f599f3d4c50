/*
 * Builds far-view terrain columns on background executors and returns them either as encoded Voxy
 * payloads, through a caller-supplied result queue, or as raw cube lists, through futures. submit
 * wraps a ColumnGenerator call in a task that keeps the shared queued/active counters, timing and
 * failure counts up to date and then appends exactly one ColumnResult to the sink. probeCubes does
 * the same work through a CompletableFuture. create installs a LevelWorker's methods as the
 * generators, so both entry points reach the worker's two paths: a surface-window fill of the
 * primary layer with bottom-up extra rows, or a purely bottom-up column. The static helpers decide
 * which path a Y window takes and derive sky layers. After close, submit returns false and
 * probeCubes returns failed futures.
 */
package dev.mc3.server;

import dev.mc3.LinuxThreadNice;
import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.ColumnSkySpread;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jetbrains.annotations.Nullable;

/**
 * Generates complete far-view column payloads on a bounded worker pool.
 */
final class FarLodGeneration implements AutoCloseable {
    /**
     * One column job: the packed column key, an epoch copied unchanged into the result, the
     * near-view centre and radii whose cubes are excluded, a cancellation check polled between
     * stages, and an optional cube-Y clip that the worker intersects with the level's own section
     * range.
     */
    record ColumnRequest(
            long column,
            int epoch,
            int centreCubeX,
            int centreCubeY,
            int centreCubeZ,
            int horizontalRadius,
            int verticalRadius,
            BooleanSupplier cancelled,
            int minCubeY,
            int maxCubeY,
            int belowHullMaxCubeY
    ) {
        ColumnRequest(long column,
                      int epoch,
                      int centreCubeX,
                      int centreCubeY,
                      int centreCubeZ,
                      int horizontalRadius,
                      int verticalRadius,
                      BooleanSupplier cancelled,
                      int minCubeY,
                      int maxCubeY) {
            // The ten-argument form sets belowHullMaxCubeY equal to maxCubeY.
            this(column, epoch, centreCubeX, centreCubeY, centreCubeZ, horizontalRadius,
                    verticalRadius, cancelled, minCubeY, maxCubeY, maxCubeY);
        }

        ColumnRequest(long column,
                      int epoch,
                      int centreCubeX,
                      int centreCubeY,
                      int centreCubeZ,
                      int horizontalRadius,
                      int verticalRadius,
                      BooleanSupplier cancelled) {
            // The eight-argument form leaves Y unbounded with Integer.MIN_VALUE and
            // Integer.MAX_VALUE. The worker's Math.max(minCubeY, ...) and Math.min(maxCubeY, ...)
            // clamps then reduce the clip to the level's section range.
            this(column, epoch, centreCubeX, centreCubeY, centreCubeZ, horizontalRadius,
                    verticalRadius, cancelled, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
    }

    /**
     * The outcome handed to the sink. Failed and cancelled results both carry an empty cube list.
     * nanos is the generation time of a successful run and 0 otherwise.
     */
    record ColumnResult(
            long column,
            int epoch,
            List<VoxyIngestPayload> cubes,
            boolean failed,
            boolean cancelled,
            long nanos) {
        ColumnResult(long column, int epoch, List<VoxyIngestPayload> cubes, boolean failed) {
            // The four-argument form is used for failures: not cancelled, zero nanos.
            this(column, epoch, cubes, failed, false, 0L);
        }
    }

    @FunctionalInterface
    interface ColumnGenerator {
        /**
         * May throw any exception. submit turns a throw into a failed ColumnResult, and
         * probeColumn turns it into an exceptionally completed future.
         */
        List<VoxyIngestPayload> generate(ColumnRequest request) throws Exception;
    }

    /** Raw generated cubes, without the wire encoding applied. */
    @FunctionalInterface
    interface CubeColumnGenerator {
        /**
         * Used by probeCubes at level 1, and at higher levels when no levelled generator is set.
         * create binds it to the worker's five-argument generateCubes.
         */
        List<LayeredChunkGenerator.GeneratedFullCube> generate(int chunkX, int chunkZ,
                                                               int minCubeY, int maxCubeY,
                                                               BooleanSupplier cancelled);
    }

    /** As {@link CubeColumnGenerator}, building the column from generation level {@code level}. */
    @FunctionalInterface
    interface LevelledCubeColumnGenerator {
        /**
         * Bound by create to the worker's six-argument generateCubes overload, which chooses
         * coarse inputs from level.
         */
        List<LayeredChunkGenerator.GeneratedFullCube> generate(int chunkX, int chunkZ,
                                                               int minCubeY, int maxCubeY,
                                                               BooleanSupplier cancelled, int level);
    }

    /**
     * Far-view surface windows for the raw cube path; {@code -Dmc3.dhSurfaceOnly=off} restores the
     * full bottom-up column.
     */
    static final boolean SURFACE_ONLY = !"off".equalsIgnoreCase(System.getProperty("mc3.dhSurfaceOnly"));

    /**
     * Switch for the surface-window path of the per-column Voxy generation:
     * {@code -Dmc3.voxySurfaceWindows=off} sends every column through the bottom-up path, any other
     * value (including unset) lets eligible columns take the surface window.
     */
    static final boolean VOXY_SURFACE_WINDOWS = voxySwitchOn(System.getProperty("mc3.voxySurfaceWindows"));

    /** A switch reading: on unless explicitly {@code off} (null = unset = on). */
    static boolean voxySwitchOn(@Nullable String property) {
        // The comparison ignores case, so "OFF" also switches off. Every other value, including
        // null for an unset property, yields true.
        return !"off".equalsIgnoreCase(property);
    }

    /**
     * Whether a Voxy column is built from the surface window: the switch is on, the column is not
     * decorated, and the primary band supports far windows inside the Y window.
     */
    static boolean voxyColumnFromWindow(boolean switchedOn, boolean decorate, LayeredChunkGenerator generator,
                                        int minCubeY, int maxCubeY) {
        // Decorated columns never take the window. Because of the short-circuit, the generator is
        // not consulted when the switch is off or the column is decorated.
        return switchedOn && !decorate && voxySurfaceWindowBand(generator, minCubeY, maxCubeY);
    }

    /**
     * Whether the primary layer supports far windows and its cube span overlaps the given cube Y
     * window.
     */
    static boolean voxySurfaceWindowBand(LayeredChunkGenerator generator, int minCubeY, int maxCubeY) {
        // Unlike surfaceWindowBand, this only tests the primary layer's overlap and does not
        // reject windows that lower layers also reach.
        int primaryIndex = generator.primaryLayerIndex();
        Layer primary = generator.layers().get(primaryIndex);
        // Both ends are compared in cubes. For example, if the primary's lowest cube is 4 and the
        // window is cubes 0..3, the first bound fails and the result is false.
        return generator.farWindowSupported(primaryIndex)
                && FarLodPlanner.cubeOf(primary.minY()) <= maxCubeY
                && FarLodPlanner.cubeOf(primary.maxY()) >= minCubeY;
    }

    /**
     * Switch for Voxy's side skylight spread over the column's cubes;
     * {@code -Dmc3.voxySideSky=off} keeps the cubes' own sky layers.
     */
    static final boolean VOXY_SIDE_SKY = voxySwitchOn(System.getProperty("mc3.voxySideSky"));

    /**
     * The sky layers of a generated column, one row per cube, spread across the column by
     * {@link ColumnSkySpread#spread} when {@code spreadSide} is set.
     *
     * @return rows may alias arrays still held by {@code cubes}, so they must be cloned before
     *         mutation
     */
    static byte @Nullable [][] voxyColumnSky(List<LayeredChunkGenerator.GeneratedFullCube> cubes,
                                             boolean spreadSide) {
        // Each row starts as the cube's own sky array, not a copy. That is why the return contract
        // warns about aliasing.
        int n = cubes.size();
        byte[][] out = new byte[n][];
        for (int i = 0; i < n; i++) {
            out[i] = cubes.get(i).skyLight();
        }
        // An empty list skips the spread and returns a zero-length array. Without spreadSide, the
        // rows are returned as the cubes hold them.
        if (spreadSide && n != 0) {
            int[] cubeYs = new int[n];
            LevelChunkSection[] sections = new LevelChunkSection[n];
            // Parallel arrays in list order, so index i of cubeYs, sections and out all describe
            // the same cube.
            for (int i = 0; i < n; i++) {
                cubeYs[i] = cubes.get(i).position().y();
                sections[i] = cubes.get(i).section();
            }
            // The result is whatever ColumnSkySpread returns for these rows, and that may be null.
            return ColumnSkySpread.spread(cubeYs, sections, out);
        }
        return out;
    }

    /** True when the sky layer is absent or holds no light at all. */
    static boolean skyAllDark(byte @Nullable [] sky) {
        // A missing sky layer counts as dark. voxyBelowRows relies on this to avoid rebuilding
        // columns that carry no sky array.
        if (sky == null) {
            return true;
        }
        // Any nonzero byte means some nibble holds light. An all-zero array of any length,
        // including zero length, counts as dark.
        for (byte v : sky) {
            if (v != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the surface-window path serves this Y window: the primary band supports far windows
     * and overlaps the window, and no layer lying below the primary overlaps it.
     */
    static boolean surfaceWindowBand(LayeredChunkGenerator generator, int minCubeY, int maxCubeY) {
        int primaryIndex = generator.primaryLayerIndex();
        Layer primary = generator.layers().get(primaryIndex);
        // The primary layer must support far windows and its cube span must overlap the window. If
        // either test fails, the bottom-up path is used.
        if (!generator.farWindowSupported(primaryIndex)
                || FarLodPlanner.cubeOf(primary.minY()) > maxCubeY
                || FarLodPlanner.cubeOf(primary.maxY()) < minCubeY) {
            return false;
        }
        for (Layer layer : generator.layers()) {
            // Only layers lying entirely below the primary, compared in block Y, can veto. Layers
            // above or overlapping the primary never reject the window here.
            if (layer.maxY() < primary.minY()
                    && FarLodPlanner.cubeOf(layer.minY()) <= maxCubeY
                    && FarLodPlanner.cubeOf(layer.maxY()) >= minCubeY) {
                return false; // a lower layer in the window would not be windowed
            }
        }
        return true;
    }

    /** The near-view cube rows above the window's top cube, at most 15 cubes up; empty without near rows. */
    static int[] windowShadeRows(@Nullable IntArrayList nearRows, FarLodPlanner.BlockWindow window) {
        // Without near rows there is nothing to read for shading. The empty array makes
        // surfaceColumn skip the shade read.
        if (nearRows == null || nearRows.isEmpty()) {
            return new int[0];
        }
        // The cube holding the window's top block. The rows kept must lie strictly above it.
        int top = FarLodPlanner.cubeOf(window.maxY());
        IntArrayList rows = new IntArrayList();
        for (int i = 0; i < nearRows.size(); i++) {
            int y = nearRows.getInt(i);
            // Keeps rows from top+1 through top+15, so at most 15 rows. For example, top 10 keeps
            // rows 11..25 and drops 10 and 26. The input order is preserved, and cubeYs supplies
            // the rows ascending.
            if (y > top && y < top + 16) {
                rows.add(y);
            }
        }
        return rows.toIntArray();
    }

    /**
     * Counts Voxy surface columns whose window fill gave up and were rebuilt through the bottom-up
     * path.
     */
    static final AtomicLong VOXY_WINDOW_FALLBACKS = new AtomicLong();

    /** Columns whose below rows were rebuilt with the cube path's sky ceiling. */
    static final AtomicLong VOXY_BELOW_REDONE = new AtomicLong();

    /**
     * The bottom-up cube rows below a surface window. In a skylit level without exact sky the rows
     * are first built with the sky ceiling just above the highest row; if any cube comes back with
     * skylight, the rows are rebuilt with {@code cubePathCeiling} as the ceiling. Otherwise the rows
     * are built once with {@code exactSky} and no ceiling.
     */
    static List<LayeredChunkGenerator.GeneratedFullCube> voxyBelowRows(PerCubeFullAssembly.Inputs inputs, int cx, int cz,
                                                                       int[] rows, BooleanSupplier cancelled,
                                                                       boolean exactSky, boolean skylit,
                                                                       IntSupplier cubePathCeiling) {
        // Only skylit levels without exact sky try the cheap pass. All other cases go straight to
        // the single build at the end.
        if (!exactSky && skylit) {
            // The ceiling is placed one cube above the highest requested row, so no row lies above
            // it. For example, rows {-3, 1, 4} give ceiling 5. With no rows the value stays
            // Integer.MIN_VALUE, and the +1 does not overflow.
            int highestCheapRow = Integer.MIN_VALUE;
            for (int row : rows) {
                highestCheapRow = Math.max(highestCheapRow, row);
            }
            List<LayeredChunkGenerator.GeneratedFullCube> cheap
                    = PerCubeFullAssembly.terrainOnlyColumn(inputs, cx, cz, rows, cancelled, false,
                                                            highestCheapRow + 1);
            // The first cube that comes back with any skylight triggers exactly one rebuild.
            // cubePathCeiling is evaluated only then, so its probe cost is paid only for columns
            // that need it.
            for (LayeredChunkGenerator.GeneratedFullCube cube : cheap) {
                if (!skyAllDark(cube.skyLight())) {
                    VOXY_BELOW_REDONE.incrementAndGet();
                    return PerCubeFullAssembly.terrainOnlyColumn(inputs, cx, cz, rows, cancelled, false,
                            cubePathCeiling.getAsInt());
                }
            }
            return cheap;
        }
        // Integer.MIN_VALUE is the no-ceiling sentinel. The same sentinel is passed by the
        // window's cube rows and by the undecorated path when a ceiling is not wanted.
        return PerCubeFullAssembly.terrainOnlyColumn(inputs, cx, cz, rows, cancelled, exactSky, Integer.MIN_VALUE);
    }

    /**
     * Cap passed, together with the sizes of the worker's per-column caches, to
     * layerProbes.clearIfAbove in trimProbes.
     */
    private static final int MAX_PROBE_ENTRIES = 600_000;
    /** Terrain cache size for undecorated far builds. */
    private static final int TERRAIN_CACHE_ENTRIES = 6144;
    /** Terrain cache size for decorated far builds. */
    private static final int DECORATED_CACHE_ENTRIES = 49_152;
    /**
     * Only the first five failures over the instance's lifetime are logged. Later failures still
     * produce failed results and still count in failures.
     */
    private static final int MAX_LOGGED_FAILURES = 5;
    /** Thread-name stem of the near-field lane worker. */
    static final String LANE_PREFIX = "mc3-farlod-lane";

    /**
     * The far pool. It runs non-lane submits, lane submits that lose the lane, and every
     * probeColumn and probeCubes task.
     */
    private final ExecutorService executor;
    /** The single near-field-priority worker that lane jobs use; {@code null} when disabled. */
    private final @Nullable ExecutorService laneExecutor;
    /**
     * The Voxy payload generator used by submit and probeColumn.
     */
    private final ColumnGenerator generator;
    /**
     * Stored only to be reported through workers().
     */
    private final int workers;
    /**
     * Assigned by create after construction, so instances built directly by a constructor keep
     * null, and probeCubes then returns a failed future.
     */
    private @Nullable CubeColumnGenerator cubeGenerator;
    private @Nullable LevelledCubeColumnGenerator levelledCubeGenerator;
    /**
     * Incremented before a task is handed over, and decremented when the task starts or when the
     * executor rejects it. It therefore counts jobs waiting in a queue.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Counts tasks currently running, from start until their finally block.
     */
    private final AtomicInteger active = new AtomicInteger();
    /** Whether the near-field lane currently has its one job. */
    private final AtomicBoolean laneTaken = new AtomicBoolean();
    /**
     * Sum of the list sizes returned by successful runs: payloads for submit, raw content cubes
     * for probeCubes, both after air-only cubes are dropped.
     */
    private final AtomicLong generatedCubes = new AtomicLong();
    private final AtomicLong emptyCubes = new AtomicLong();
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Only successful runs add time, so cancelled and failed columns do not raise the mean.
     */
    private final AtomicLong busyNanos = new AtomicLong();
    /**
     * Successful columns only; the denominator of meanColumnMillis.
     */
    private final AtomicLong finishedColumns = new AtomicLong();
    /**
     * Shared with the LevelWorker. It counts every cube the worker built, including air-only cubes
     * and shade reads that are never shipped.
     */
    private final AtomicLong builtCubes;
    /**
     * Volatile so that close on one thread stops submissions on others without locking.
     */
    private volatile boolean closed;
    /** The lowest minimum Y of the worker's sky layers. */
    private volatile int islandFloorY = Integer.MAX_VALUE;
    /** The generator whose far probe counts the diagnostic line reports; null when presence is off. */
    private volatile @Nullable LayeredChunkGenerator presenceSource;

    /**
     * No lane and a fresh private built-cube counter.
     */
    FarLodGeneration(ExecutorService executor, ColumnGenerator generator, int workers) {
        this(executor, generator, workers, new AtomicLong());
    }

    FarLodGeneration(ExecutorService executor, ColumnGenerator generator, int workers, AtomicLong builtCubes) {
        this(executor, null, generator, workers, builtCubes);
    }

    /**
     * A null laneExecutor disables the lane, so laneFree can still report true while every job
     * goes to the far pool.
     */
    FarLodGeneration(
            ExecutorService executor,
            @Nullable ExecutorService laneExecutor,
            ColumnGenerator generator,
            int workers,
            AtomicLong builtCubes
    ) {
        this.builtCubes = builtCubes;
        this.executor = executor;
        this.laneExecutor = laneExecutor;
        this.generator = generator;
        this.workers = workers;
    }

    static boolean supported(String generationMode, @Nullable ChunkGenerator generator) {
        // A null generator fails the instanceof test, so unsupported is returned rather than an
        // exception.
        return "per_cube".equals(generationMode) && generator instanceof LayeredChunkGenerator;
    }

    static Optional<FarLodGeneration> create(ServerLevel level) {
        // Returns empty unless the configured mode is per_cube and the level's generator is
        // layered. Nothing is created in that case.
        if (!supported(Mc3Config.get().generationMode(), level.getChunkSource().getGenerator())) {
            return Optional.empty();
        }
        LayeredChunkGenerator layered = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
        Mc3Config config = Mc3Config.get();
        // The worker count comes from the configured value and the processor count through
        // FarLodBudget. The same count sizes the pool.
        int workers = FarLodBudget.workers(config.farLodWorkers, Runtime.getRuntime().availableProcessors());
        ExecutorService executor = farPool(workers);
        // The near-field lane exists only when LinuxThreadNice reports that worker threads are
        // lowered.
        ExecutorService lane = nearLaneFor(LinuxThreadNice.lowersWorkers());
        // One counter is shared by the worker and the new instance, so builtCubes() reports the
        // worker's own totals.
        AtomicLong built = new AtomicLong();
        LevelWorker worker = new LevelWorker(level, layered, config.farLodDecorate, config, built);
        FarLodGeneration created = new FarLodGeneration(
                executor, lane, worker::generate, workers, built);
        // Both fields bind the same method name. The target interface selects the five-argument
        // overload here and the six-argument one on the next line.
        created.cubeGenerator = worker::generateCubes;
        created.levelledCubeGenerator = worker::generateCubes;
        // Computed once from the worker's sky layers and then only read.
        created.islandFloorY = worker.islandFloorY();
        // Presence counts are reported only when the generator has far LOD presence. Otherwise
        // presenceProbeCounts returns null.
        created.presenceSource = layered.hasFarLodPresence() ? layered : null;
        return Optional.of(created);
    }

    /** The presence generator's far probe counts for the diagnostic line; null when presence is off. */
    long @Nullable [] presenceProbeCounts() {
        // The volatile field is read once so that the null check and the call use the same value.
        LayeredChunkGenerator source = presenceSource;
        return source == null ? null : source.farProbeCounts();
    }

    /** The lowest minimum Y of the worker's sky layers. */
    int islandFloorY() {
        return islandFloorY;
    }

    /** The shared far pool. */
    static ExecutorService farPool(int workers) {
        // Far workers run at minimum thread priority, with the pool size taken from the budget.
        return WorldgenExecutors.fixedExecutor("mc3-farlod-", Thread.MIN_PRIORITY, workers, true);
    }

    /**
     * The single near-field-priority worker for lane jobs, provisioned only when
     * {@code lowersWorkers} is set; {@code null} otherwise.
     */
    static @Nullable ExecutorService nearLaneFor(boolean lowersWorkers) {
        // A single thread at the near-field priority, used only by jobs that win laneTaken.
        return lowersWorkers
                ? WorldgenExecutors.fixedExecutor(LANE_PREFIX, WorldgenExecutors.nearFieldPriority(), 1, true)
                : null;
    }

    /** Whether a near-field column could take the lane right now. */
    boolean laneFree() {
        // Only a snapshot. submit claims the lane with its own compareAndSet, so a true here does
        // not reserve it.
        return !laneTaken.get();
    }

    int workers() {
        return workers;
    }

    int queuedColumns() {
        return queued.get();
    }

    int activeColumns() {
        return active.get();
    }

    long busyNanos() {
        return busyNanos.get();
    }

    long finishedColumns() {
        return finishedColumns.get();
    }

    long generatedCubes() {
        return generatedCubes.get();
    }

    /** Every cube the worker actually built. */
    long builtCubes() {
        return builtCubes.get();
    }

    double meanColumnMillis() {
        long columns = finishedColumns.get();
        // The mean over successful columns. For example, 3 columns with 45,000,000 busy
        // nanoseconds give 15.0 ms. With no columns the result is 0.0, so there is no division by
        // zero.
        return columns == 0L ? 0.0D : busyNanos.get() / 1_000_000.0D / columns;
    }

    /** Submits one column to the far pool. */
    boolean submit(ColumnRequest request, ConcurrentLinkedQueue<ColumnResult> sink) {
        // Far-pool only; the lane is never used.
        return submit(request, sink, false);
    }

    /**
     * Submits one column. {@code nearLane} jobs take the dedicated lane when it is enabled and free,
     * and the far pool otherwise; other jobs never touch the lane.
     */
    boolean submit(ColumnRequest request, ConcurrentLinkedQueue<ColumnResult> sink, boolean nearLane) {
        // A closed instance refuses work the same way a rejected submission does, by returning
        // false.
        if (closed) {
            return false;
        }
        // compareAndSet claims the lane atomically, so at most one lane job exists at a time.
        // Through the short-circuit, the flag is touched only when a lane is wanted and exists. A
        // near job that loses the race runs on the far pool instead.
        boolean onLane = nearLane && laneExecutor != null && laneTaken.compareAndSet(false, true);
        ExecutorService target = onLane ? laneExecutor : executor;
        // Counted before execute, so the task's decrement can never run before the increment.
        queued.incrementAndGet();
        try {
            target.execute(() -> {
                queued.decrementAndGet();
                active.incrementAndGet();
                long started = System.nanoTime();
                try {
                    // Cancellation is checked only when the task starts. A cancelled column skips
                    // generation entirely and counts toward neither finished columns nor busy
                    // time.
                    if (request.cancelled().getAsBoolean()) {
                        sink.add(new ColumnResult(request.column(), request.epoch(), List.of(), false, true, 0));
                        return;
                    }
                    // Any throw from here on, including an Error, lands in the failure branch
                    // below. The sink therefore receives exactly one result per accepted job.
                    List<VoxyIngestPayload> cubes = generator.generate(request);
                    // Elapsed time is measured only around a successful generate, and the same
                    // value goes into busyNanos and the result.
                    long nanos = System.nanoTime() - started;
                    generatedCubes.addAndGet(cubes.size());
                    busyNanos.addAndGet(nanos);
                    finishedColumns.incrementAndGet();
                    sink.add(new ColumnResult(request.column(), request.epoch(), cubes, false, false, nanos));
                } catch (Throwable throwable) {
                    // The counter is incremented before the log check, so concurrent failures each
                    // get a distinct number and at most five are logged.
                    int seen = failures.incrementAndGet();
                    if (seen <= MAX_LOGGED_FAILURES) {
                        Mc3.LOGGER.warn("Far LOD column {},{} failed (will retry): {}",
                                FarLodPlanner.unpackX(request.column()),
                                FarLodPlanner.unpackZ(request.column()),
                                throwable.toString());
                    }
                    // A failed result has an empty cube list and zero nanos. The epoch is copied
                    // so the receiver can match it to its request.
                    sink.add(new ColumnResult(request.column(), request.epoch(), List.of(), true));
                } finally {
                    // Runs on every exit path, including the early return for cancellation, so
                    // active and the lane flag cannot leak.
                    active.decrementAndGet();
                    // Only the job that claimed the lane releases it. A far-pool job must not
                    // clear a flag held by the running lane job.
                    if (onLane) {
                        laneTaken.set(false);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task, so the counter increment and any lane claim made
            // above are rolled back before reporting false.
            queued.decrementAndGet();
            if (onLane) {
                laneTaken.set(false);
            }
            return false;
        }
    }

    /**
     * Column probe without a near view or Y bounds. The future completes exceptionally with the
     * generator's failure.
     */
    CompletableFuture<List<VoxyIngestPayload>> probeColumn(int chunkX, int chunkZ) {
        // A probe request: epoch 0, centre 0,0,0 with radii -1 as the near-view fields, and the
        // eight-argument constructor's unbounded Y clip. It does not touch the queued, active or
        // timing counters.
        ColumnRequest request = new ColumnRequest(FarLodPlanner.pack(chunkX, chunkZ), 0, 0, 0, 0, -1, -1, () -> false);
        return CompletableFuture.supplyAsync(() -> {
            try {
                return generator.generate(request);
            } catch (Exception exception) {
                // Wraps the checked exception so supplyAsync can complete the future exceptionally
                // with the generator's failure as the cause.
                throw new CompletionException(exception);
            }
        }, executor);
    }

    /** Raw per-cube material for a column, without wire encoding. */
    CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> probeCubes(
            int chunkX, int chunkZ, int minCubeY, int maxCubeY, BooleanSupplier cancelled) {
        // Level 1 always takes the plain raw generator.
        return probeCubes(chunkX, chunkZ, minCubeY, maxCubeY, cancelled, 1);
    }

    /**
     * Raw per-cube material for a column, built from generation level {@code level} when it is above
     * 1 and a levelled generator exists, and from level 1 otherwise.
     */
    CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> probeCubes(
            int chunkX, int chunkZ, int minCubeY, int maxCubeY, BooleanSupplier cancelled, int level) {
        // Both fields are read once so the task works with one consistent pair, even though create
        // assigns them after construction.
        CubeColumnGenerator raw = cubeGenerator;
        LevelledCubeColumnGenerator levelled = levelledCubeGenerator;
        // Returns a failed future instead of throwing, so callers handle this the same way as a
        // generation failure.
        if (raw == null || closed) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("no raw cube generator"));
        }
        queued.incrementAndGet();
        try {
            return CompletableFuture.supplyAsync(() -> {
                queued.decrementAndGet();
                active.incrementAndGet();
                long started = System.nanoTime();
                try {
                    // The levelled generator is used only for levels above 1 and only when it
                    // exists. Levels 1 and below, and a missing levelled generator, fall back to
                    // raw, which ignores level.
                    List<LayeredChunkGenerator.GeneratedFullCube> cubes = level > 1 && levelled != null
                            ? levelled.generate(chunkX, chunkZ, minCubeY, maxCubeY, cancelled, level)
                            : raw.generate(chunkX, chunkZ, minCubeY, maxCubeY, cancelled);
                    // Reached only when generation returns. A throw skips these counters,
                    // completes the future exceptionally, and still decrements active in the
                    // finally block.
                    generatedCubes.addAndGet(cubes.size());
                    busyNanos.addAndGet(System.nanoTime() - started);
                    finishedColumns.incrementAndGet();
                    return cubes;
                } finally {
                    active.decrementAndGet();
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            // Rejection undoes the queued increment and is reported as a failed future rather than
            // a thrown exception.
            queued.decrementAndGet();
            return CompletableFuture.failedFuture(rejected);
        }
    }

    @Override
    public void close() {
        // The flag is set first so that submissions racing with shutdown return false. shutdownNow
        // then interrupts running tasks and drops waiting ones on both executors.
        closed = true;
        executor.shutdownNow();
        if (laneExecutor != null) {
            laneExecutor.shutdownNow();
        }
    }

    /**
     * Per-level generation state shared by every pool thread that runs this worker. Its hint and
     * ceiling caches are synchronized maps that trimProbes bounds, and its paths share the
     * counters in builtCubes and FarLodStageProbe.
     */
    private static final class LevelWorker {
        private final LayeredChunkGenerator generator;
        /**
         * Level-1 inputs. Decorated builds, window fills, shade reads and Voxy below rows always
         * use these, whatever the requested level.
         */
        private final PerCubeFullAssembly.Inputs inputs;
        /** Inputs for generation levels 2 and 3 of undecorated builds. */
        private final PerCubeFullAssembly.Inputs[] coarseInputs = new PerCubeFullAssembly.Inputs[2];
        private final RandomState randomState;
        private final boolean decorate;
        private final boolean skylit;
        /**
         * The level's section range, used as the outer clamp on every request's Y clip.
         */
        private final int minCubeY;
        private final int maxCubeY;
        /** Surface depth in cubes for the column probes, clamped to 1..6. */
        private final int depthCubes;
        /** This worker's layer probes: content mask, primary and sky layers, noise tops and ranges. */
        private final FarLodLayerProbes layerProbes;
        /** Per-column sky ceiling cube cache. */
        private final Long2IntMap coverTops = newProbeMap();
        /**
         * The same counter the owning FarLodGeneration reports. It counts built cubes, not shipped
         * ones.
         */
        private final AtomicLong builtCubes;

        /** Whether undecorated builds compute exact skylight. */
        private final boolean exactSky;
        /** Whether raw cube requests may take the surface-window path. */
        private final boolean surfaceWindows;

        LevelWorker(
                ServerLevel level,
                LayeredChunkGenerator generator,
                boolean decorate,
                Mc3Config config,
                AtomicLong builtCubes
        ) {
            this.builtCubes = builtCubes;
            // Read once, so a later configuration change does not affect this worker.
            this.exactSky = config.farLodExactSky;
            this.generator = generator;
            this.decorate = decorate;
            this.randomState = level.getChunkSource().randomState();
            this.skylit = level.dimensionType().hasSkyLight();
            this.minCubeY = level.getMinSectionY();
            this.maxCubeY = level.getMaxSectionY();
            // The configured depth is clamped, so 10 becomes 6 and 0 becomes 1.
            this.depthCubes = Math.clamp(config.farLodSurfaceDepthCubes, 1, 6);
            this.layerProbes = new FarLodLayerProbes(generator, randomState);
            // Raw requests can take the window only when the global switch is on, the build is
            // undecorated and the primary layer supports far windows. Per-request band checks come
            // later in surfaceWindowServes.
            this.surfaceWindows = FarLodGeneration.SURFACE_ONLY && !decorate
                    && generator.farWindowSupported(layerProbes.primaryIndex);
            inputs = farInputs(level, generator, decorate, 1);
            // Coarse inputs exist only for undecorated workers. The index is used only on
            // undecorated paths: generateCubes checks !decorate, and surfaceColumn is reached only
            // when decorate is false.
            if (!decorate) {
                coarseInputs[0] = farInputs(level, generator, false, 2);
                coarseInputs[1] = farInputs(level, generator, false, 3);
            }
        }

        /** The lowest minimum Y of the probed sky layers; {@code Integer.MAX_VALUE} without any. */
        int islandFloorY() {
            // Integer.MAX_VALUE when no sky layers were probed, so the minimum over an empty set
            // stays unchanged.
            int floor = Integer.MAX_VALUE;
            for (int i : layerProbes.skyLayers) {
                floor = Math.min(floor, generator.layers().get(i).minY());
            }
            return floor;
        }

        /** No recorded hint. */
        private static final long NO_HINT = Long.MIN_VALUE;

        /**
         * Per-column floor and surface extremes from the last complete window fill, packed via
         * {@link FarLodPlanner#pack}; the window guess reads the neighbours' entries.
         */
        private final Long2LongMap windowHints = newHintMap();

        private static Long2LongMap newHintMap() {
            // Missing keys return NO_HINT, which surfaceWindowGuess treats as an unvisited
            // neighbour. The map is synchronized because several pool threads use one worker.
            Long2LongOpenHashMap map = new Long2LongOpenHashMap();
            map.defaultReturnValue(NO_HINT);
            return Long2LongMaps.synchronize(map);
        }

        private static Long2IntMap newProbeMap() {
            // Integer.MIN_VALUE marks a column with no cached ceiling in coverCeilingCube.
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            map.defaultReturnValue(Integer.MIN_VALUE);
            return Long2IntMaps.synchronize(map);
        }

        /**
         * The far generation inputs at a generation level; {@code decorate} selects the decorated
         * terrain cache, otherwise the far variant for {@code farLevel}.
         */
        private static PerCubeFullAssembly.Inputs farInputs(ServerLevel level, LayeredChunkGenerator generator,
                                                            boolean decorate, int farLevel) {
            // Each Inputs instance gets its own structure start provider, built from the level's
            // generator state and structure manager.
            CubicStructureStartProvider structures = new CubicStructureStartProvider(
                    generator, level.registryAccess(), level.getChunkSource().getGeneratorState(),
                    level.getServer().getStructureManager(), level.dimension());
            WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
            // Decorated inputs get a plain 49,152-entry terrain cache. Undecorated ones get a
            // 6144-entry far variant keyed by farLevel, so levels 1, 2 and 3 keep separate caches.
            return new PerCubeFullAssembly.Inputs(
                    level,
                    generator,
                    level.getChunkSource().randomState(),
                    level.structureManager(),
                    BiomeManager.obfuscateSeed(level.getSeed()),
                    level.getSeed(),
                    PalettedContainerFactory.create(level.registryAccess()),
                    level.registryAccess(),
                    (target, minCubeY, maxCubeY) -> new CubeStructureManager(
                            level, worldOptions, null, structures, target, minCubeY, maxCubeY),
                    target -> Optional.empty(),
                    level.dimensionType().hasSkyLight(),
                    level::getGameTime,
                    decorate ? new PristineTerrainCache(DECORATED_CACHE_ENTRIES)
                            : PristineTerrainCache.farVariant(TERRAIN_CACHE_ENTRIES, farLevel),
                    new PerCubeFullAssembly.DecorationGroupStash(),
                    DecorationStrategy.HALO,
                    new SkyCoverProfiles(1024));
        }

        List<VoxyIngestPayload> generate(ColumnRequest request) {
            // The packed column key is split into chunk coordinates for the planner and generator
            // calls.
            int cx = FarLodPlanner.unpackX(request.column());
            int cz = FarLodPlanner.unpackZ(request.column());
            // The eligibility test uses the request's Y clip intersected with the level's section
            // range, the same window surfaceColumn computes.
            boolean windows = FarLodGeneration.voxyColumnFromWindow(
                    FarLodGeneration.VOXY_SURFACE_WINDOWS, decorate, generator,
                    Math.max(minCubeY, request.minCubeY()), Math.min(maxCubeY, request.maxCubeY()));
            // Voxy columns call surfaceColumn with voxy true, which adds the below rows, near-view
            // shading and neighbour reach. Other columns are built bottom-up at level 1.
            List<LayeredChunkGenerator.GeneratedFullCube> generated = windows
                    ? surfaceColumn(cx, cz, request, 1, true)
                    : generateCubes(cx, cz, request);
            List<VoxyIngestPayload> payloads = new ArrayList<>(generated.size());
            // Side spread runs only in skylit levels with the switch on. Row i of sky belongs to
            // generated.get(i).
            byte[][] sky = FarLodGeneration.voxyColumnSky(generated,
                    skylit && FarLodGeneration.VOXY_SIDE_SKY);
            for (int i = 0; i < generated.size(); i++) {
                LayeredChunkGenerator.GeneratedFullCube cube = generated.get(i);
                CubePos position = cube.position();
                // Window-built columns drop the cubes inside the near view.
                if (!windows || !FarLodPlanner.insideNearView(position.x(), position.y(), position.z(),
                        request.centreCubeX(), request.centreCubeY(), request.centreCubeZ(),
                        request.horizontalRadius(), request.verticalRadius())) {
                    // Sky light is sent only in skylit levels, the cube's own layer when the spread
                    // gave no rows. Both layers pass through light(), which copies the array so
                    // the payload never shares storage with the cube or the spread rows.
                    payloads.add(new VoxyIngestPayload(
                            cube.position(),
                            StoredCube.encodeSection(cube.section()),
                            skylit ? light(sky == null ? cube.skyLight() : sky[i]) : CompactLightLayer.absent(),
                            light(cube.blockLight())));
                }
            }
            return payloads;
        }

        /** Raw per-cube material for a column at generation level 1. */
        List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(
                int cx, int cz, int minCubeY, int maxCubeY, BooleanSupplier cancelled) {
            // Level 1, through the same dispatch that the levelled overload uses.
            return generateCubes(cx, cz, minCubeY, maxCubeY, cancelled, 1);
        }

        /**
         * Raw per-cube material for a column at generation level {@code level}; the surface window
         * serves it when enabled and eligible, the bottom-up path otherwise.
         */
        List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(
                int cx, int cz, int minCubeY, int maxCubeY, BooleanSupplier cancelled, int level) {
            // A synthetic request with epoch 0, centre 0,0,0, radii -1 and the caller's Y clip.
            // This lets the shared request-based paths serve raw calls.
            ColumnRequest request = new ColumnRequest(FarLodPlanner.pack(cx, cz), 0, 0, 0, 0, -1, -1, cancelled,
                    minCubeY, maxCubeY);
            // Both the worker-wide switch and the per-request band must allow the window.
            // Otherwise the bottom-up path builds the column at the requested level.
            if (surfaceWindows && surfaceWindowServes(request)) {
                return surfaceColumn(cx, cz, request, level, false);
            }
            return generateCubes(cx, cz, request, level);
        }

        /** Whether the surface-window band serves this request's clipped Y window. */
        private boolean surfaceWindowServes(ColumnRequest request) {
            // The clip is intersected with the level's section range before the band test,
            // matching the window computed in surfaceColumn.
            return FarLodGeneration.surfaceWindowBand(generator,
                    Math.max(minCubeY, request.minCubeY()), Math.min(maxCubeY, request.maxCubeY()));
        }

        /**
         * One surface-window column: the primary layer's band is filled as one far window, the
         * other content rows are built bottom-up, and Voxy columns also build the rows below the
         * primary band separately. A fill that does not converge falls back to the bottom-up path.
         */
        private List<LayeredChunkGenerator.GeneratedFullCube> surfaceColumn(
                int cx, int cz, ColumnRequest request, int level, boolean voxy) {
            // Runs before any probe so that the per-column caches stay bounded by
            // MAX_PROBE_ENTRIES.
            trimProbes();
            int lo = Math.max(minCubeY, request.minCubeY());
            int hi = Math.min(maxCubeY, request.maxCubeY());
            // An empty clip, or a clip that holds no probed content, returns an empty list without
            // filling anything.
            if (lo > hi || !FarLodPlanner.maskIntersects(layerProbes.contentMask, lo, hi)) {
                return List.of();
            }
            long probeStarted = FarLodStageProbe.ENABLED ? System.nanoTime() : 0L;
            var layers = generator.layers();
            Layer primary = layers.get(layerProbes.primaryIndex);
            int primaryMinCube = FarLodPlanner.cubeOf(primary.minY());
            int primaryMaxCube = FarLodPlanner.cubeOf(primary.maxY());
            // Near rows are collected only for Voxy, which later reads the rows just above the
            // window for shading.
            IntArrayList nearRows = voxy ? new IntArrayList() : null;
            // Rows outside the near view, from the probe ranges with primarySurface false.
            IntArrayList others = cubeYs(cx, cz, request, false, nearRows);
            IntArrayList cubeRows = new IntArrayList(others.size());
            IntArrayList belowRows = new IntArrayList();
            int wonderLow = Integer.MAX_VALUE;
            int wonderHigh = Integer.MIN_VALUE;
            // Rows inside the primary band widen the window; Voxy builds rows below it separately.
            for (int i = 0; i < others.size(); i++) {
                int y = others.getInt(i);
                if (y >= primaryMinCube && y <= primaryMaxCube) {
                    // The block span of the in-band rows. For example, rows 5 and 7 give wonderLow
                    // 80 and wonderHigh 127.
                    wonderLow = Math.min(wonderLow, y * 16);
                    wonderHigh = Math.max(wonderHigh, y * 16 + 15);
                } else if (voxy && y < primaryMinCube) {
                    belowRows.add(y);
                } else {
                    cubeRows.add(y);
                }
            }
            // The window floor in blocks, never below the primary layer's minimum Y.
            int clipMin = Math.max(lo * 16, primary.minY());
            // The window top is the lowest of three values: the clip's top block, the primary's
            // maxY, and the last block of its generation height. The product is taken in long so a
            // large hi cannot overflow. For example, hi 20 gives 335; with maxY 300, minY -64 and
            // height 320 the third bound is 255, so clipMax is 255.
            int clipMax = (int) Math.min((long) hi * 16 + 15,
                    Math.min(primary.maxY(), (long) primary.minY() + primary.generationHeight() - 1));
            // Fill only when the clipped span is non-empty and the primary layer's cube span
            // intersects the probed content.
            boolean hasPrimary = clipMin <= clipMax
                    && FarLodPlanner.maskIntersects(layerMask(primary), lo, hi);
            FarLodPlanner.BlockWindow window = null;
            if (hasPrimary) {
                // Starts from the neighbour hints or surface samples, clipped to clipMin..clipMax.
                window = surfaceWindowGuess(cx, cz, clipMin, clipMax);
                // Widens the guess to include any in-band rows, then clips again. For example,
                // guess 60..90 with rows spanning 80..127 and clipMax 255 becomes 60..127.
                if (wonderLow <= wonderHigh) {
                    window = new FarLodPlanner.BlockWindow(
                            Math.max(clipMin, Math.min(window.minY(), wonderLow)),
                            Math.min(clipMax, Math.max(window.maxY(), wonderHigh)));
                }
                // Voxy windows are also extended toward the lowest neighbouring floor, using the
                // surface depth, the primary floor and clipMin.
                if (voxy) {
                    window = FarLodPlanner.surfaceWindowReach(window,
                            layerProbes.lowestNeighbourFloor(cx, cz), primary.minY(), depthCubes, clipMin);
                }
            }
            if (FarLodStageProbe.ENABLED) {
                FarLodStageProbe.PROBE_NANOS.addAndGet(System.nanoTime() - probeStarted);
                FarLodStageProbe.COLUMNS.incrementAndGet();
            }
            // Checked after probing and before the expensive fill.
            if (request.cancelled().getAsBoolean()) {
                return List.of();
            }
            TeleportCatchupTrace.noteWork("farlod-col", cx, cz);
            // Stays null when the primary is absent. Both the below-row ceiling and the window
            // shipping test depend on that.
            LayeredChunkGenerator.FarWindow filled = null;
            int fills = 0;
            long fillStarted = FarLodStageProbe.ENABLED ? System.nanoTime() : 0L;
            if (hasPrimary) {
                // Fill the guessed window, growing it until the fill is complete, for at most five fills.
                FarLodPlanner.BlockWindow attempted;
                fillLoop:
                while (true) {
                    attempted = window;
                    // Each pass fills the whole attempted window, with the generation level
                    // clamped to 1..3.
                    filled = generator.fillFarWindow(
                            Blender.empty(),
                            inputs.randomState(), inputs.carverStructures(), layerProbes.primaryIndex, cx, cz,
                            attempted.minY(), attempted.maxY(), inputs.biomeZoomSeed(), inputs.worldSeed(),
                            Math.clamp(level, 1, 3));
                    fills++;
                    // A cancelled column drops the fill and returns nothing.
                    if (request.cancelled().getAsBoolean()) {
                        return List.of();
                    }
                    // A complete fill means the surface and floor tops found fit the attempted
                    // window within the clip.
                    if (FarLodPlanner.surfaceWindowComplete(attempted, filled.maxSurfaceTop(),
                            filled.minFloorTop(), clipMin, clipMax)) {
                        // Recorded for the neighbours' window guesses.
                        windowHints.put(FarLodPlanner.pack(cx, cz),
                                FarLodPlanner.pack(filled.minFloorTop(), filled.maxSurfaceTop()));
                        break;
                    }
                    // The next window is grown from the extremes the last fill reported.
                    FarLodPlanner.BlockWindow next = FarLodPlanner.surfaceWindowGrow(
                            attempted, filled.maxSurfaceTop(), filled.minFloorTop(), clipMin, clipMax);
                    // Retries while fewer than five fills have run and the window actually
                    // changed. An unchanged window would only repeat the same fill.
                    if (fills < 5 && !next.equals(attempted)) {
                        window = next;
                        continue fillLoop;
                    }
                    // Budget spent or the window cannot grow: rebuild the column bottom-up.
                    FarLodStageProbe.WINDOW_FALLBACKS.incrementAndGet();
                    if (FarLodStageProbe.ENABLED) {
                        // The bottom-up path counts the column itself.
                        FarLodStageProbe.COLUMNS.decrementAndGet();
                    }
                    if (voxy) {
                        VOXY_WINDOW_FALLBACKS.incrementAndGet();
                    }
                    // The fill is discarded and the column is rebuilt bottom-up at the same level,
                    // including the near-view and row selection of the plain path.
                    return generateCubes(cx, cz, request, level);
                }
            }
            List<LayeredChunkGenerator.GeneratedFullCube> content = new ArrayList<>();
            int built = 0;
            if (!cubeRows.isEmpty()) {
                // Level 2 uses coarseInputs[0], and levels 3 and above use coarseInputs[1]. Level
                // 1 and below use the level-1 inputs.
                PerCubeFullAssembly.Inputs terrainInputs = level > 1 ? coarseInputs[Math.min(level, 3) - 2]
                        : inputs;
                List<LayeredChunkGenerator.GeneratedFullCube> generated
                        = PerCubeFullAssembly.terrainOnlyColumn(terrainInputs, cx, cz,
                        cubeRows.toIntArray(), request.cancelled(), exactSky, Integer.MIN_VALUE);
                // Counts every cube built, including air-only cubes that are then dropped.
                built += generated.size();
                for (LayeredChunkGenerator.GeneratedFullCube cube : generated) {
                    if (!cube.section().hasOnlyAir()) {
                        content.add(cube);
                    }
                }
            }
            // Voxy's below band: bottom-up cubes under the primary band.
            List<LayeredChunkGenerator.GeneratedFullCube> below = List.of();
            if (!belowRows.isEmpty()) {
                // The cube holding the block just below the window's maximum surface top.
                // Integer.MIN_VALUE when nothing was filled, so Math.max in belowRows falls back
                // to the cover ceiling.
                int surfaceCube = filled == null ? Integer.MIN_VALUE
                        : FarLodPlanner.cubeOf(filled.maxSurfaceTop() - 1);
                below = belowRows(cx, cz, belowRows.toIntArray(), request, surfaceCube);
                built += below.size();
            }
            // Voxy does not ship a window lying wholly inside the near view.
            boolean windowSent = filled != null && (!voxy || !FarLodPlanner.windowInsideNearView(
                    window, cx, cz, request.centreCubeX(), request.centreCubeY(), request.centreCubeZ(),
                    request.horizontalRadius(), request.verticalRadius()));
            if (windowSent) {
                long skyStarted = FarLodStageProbe.ENABLED ? System.nanoTime() : 0L;
                // The cubes that shade the window slices, starting with the bottom-up content
                // rows.
                List<LayeredChunkGenerator.GeneratedFullCube> shade = content;
                if (voxy) {
                    // Up to 15 near-view rows above the window top, read only for shading.
                    int[] shadeRows = FarLodGeneration.windowShadeRows(nearRows, window);
                    if (shadeRows.length > 0) {
                        List<LayeredChunkGenerator.GeneratedFullCube> read
                                = PerCubeFullAssembly.shadeOnlyColumn(
                                inputs, cx, cz, shadeRows, request.cancelled());
                        // Shade cubes count as built but are never added to content, so they are
                        // not shipped.
                        built += read.size();
                        shade = new ArrayList<>(content.size() + read.size());
                        shade.addAll(content);
                        shade.addAll(read);
                    }
                }
                List<LayeredChunkGenerator.GeneratedFullCube> slices
                        = PerCubeFullAssembly.surfaceWindowCubes(inputs, layerProbes.primaryIndex, cx, cz, filled,
                        shade);
                // Every filled section counts as built, whether or not surfaceWindowCubes returns
                // a slice for it.
                built += filled.sections().length;
                content.addAll(slices);
                if (FarLodStageProbe.ENABLED) {
                    // Terrain time runs from the first fill to the start of shading, so it also
                    // covers bottom-up and below rows.
                    FarLodStageProbe.TERRAIN_NANOS.addAndGet(skyStarted - fillStarted);
                    FarLodStageProbe.SKY_NANOS.addAndGet(System.nanoTime() - skyStarted);
                    FarLodStageProbe.WINDOW_FILLS.addAndGet(fills);
                    FarLodStageProbe.WINDOW_BLOCKS.addAndGet(window.height());
                }
            }
            // Below cubes are appended after the window slices, and only when they hold non-air
            // blocks.
            for (LayeredChunkGenerator.GeneratedFullCube cube : below) {
                if (!cube.section().hasOnlyAir()) {
                    content.add(cube);
                }
            }
            builtCubes.addAndGet(built);
            if (FarLodStageProbe.ENABLED) {
                FarLodStageProbe.CUBES.addAndGet(built);
                FarLodStageProbe.CONTENT_CUBES.addAndGet(content.size());
            }
            return content;
        }

        /**
         * Voxy's below band over explicit rows; a rebuild uses the higher of the window's surface
         * cube and the column's cover ceiling as the sky ceiling.
         */
        private List<LayeredChunkGenerator.GeneratedFullCube> belowRows(int cx, int cz, int[] rows,
                                                                        ColumnRequest request, int surfaceCube) {
            // The ceiling supplier runs only if voxyBelowRows finds lit cubes. Only then is the
            // cover ceiling probed.
            return FarLodGeneration.voxyBelowRows(inputs, cx, cz, rows, request.cancelled(), exactSky, skylit,
                    () -> Math.max(surfaceCube, coverCeilingCube(cx, cz)));
        }

        /**
         * Block offsets within the chunk: the centre (8, 8) and the four corners.
         */
        private static final int[][] HINT_OFFSETS = {{8, 8}, {0, 0}, {15, 0}, {0, 15}, {15, 15}};

        /**
         * The block window guess: the recorded extremes of the four neighbours, or, when none are
         * recorded, the primary layer's preliminary surface at five samples of the column.
         */
        private FarLodPlanner.BlockWindow surfaceWindowGuess(int cx, int cz, int clipMin, int clipMax) {
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            int[][] neighbours = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
            for (int[] offset : neighbours) {
                // Only the four edge neighbours are read. A missing entry returns NO_HINT and is
                // skipped.
                long hint = windowHints.get(FarLodPlanner.pack(cx + offset[0], cz + offset[1]));
                if (hint != NO_HINT) {
                    // Hints pack (floor, surface), so unpackX gives the floor top and unpackZ the
                    // surface top.
                    low = Math.min(low, FarLodPlanner.unpackX(hint));
                    high = Math.max(high, FarLodPlanner.unpackZ(hint));
                }
            }
            // Exact means at least one neighbour had a recorded fill.
            boolean exact = low <= high;
            if (!exact) {
                // Without hints, five surface samples are taken. For example, 62, 64, 70, 63 and
                // 65 give low 62 and high 70 with exact false.
                for (int[] offset : HINT_OFFSETS) {
                    int hint = generator.layerPreliminarySurface(layerProbes.primaryIndex,
                            cx * 16 + offset[0], cz * 16 + offset[1], randomState);
                    low = Math.min(low, hint);
                    high = Math.max(high, hint);
                }
            }
            // The planner turns the extremes into a block window using sea level and the clip.
            return FarLodPlanner.surfaceWindowGuess(low, high, exact, generator.getSeaLevel(),
                    clipMin, clipMax);
        }

        private List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(
                int cx, int cz, ColumnRequest request) {
            // Level 1, used by the decision in generate.
            return generateCubes(cx, cz, request, 1);
        }

        private List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(
                int cx, int cz, ColumnRequest request, int level) {
            // Only undecorated builds use the coarse level inputs.
            PerCubeFullAssembly.Inputs terrainInputs = !decorate && level > 1
                    ? coarseInputs[Math.min(level, 3) - 2] : inputs;
            // Bounds the caches before cubeYs and coverCeilingCube add entries.
            trimProbes();
            long probeStarted = FarLodStageProbe.ENABLED ? System.nanoTime() : 0L;
            IntArrayList ys = cubeYs(cx, cz, request);
            if (FarLodStageProbe.ENABLED) {
                FarLodStageProbe.PROBE_NANOS.addAndGet(System.nanoTime() - probeStarted);
                FarLodStageProbe.COLUMNS.incrementAndGet();
            }
            // Nothing is built when no rows remain after the near-view exclusion, or when the
            // column is already cancelled.
            if (ys.isEmpty() || request.cancelled().getAsBoolean()) {
                return List.of();
            }
            TeleportCatchupTrace.noteWork("farlod-col", cx, cz);
            int[] cubeYs = ys.toIntArray();
            List<LayeredChunkGenerator.GeneratedFullCube> generated;
            // Decorated columns build one cube at a time with full decoration. A cancellation
            // stops the loop and keeps the cubes built so far.
            if (decorate) {
                generated = new ArrayList<>(cubeYs.length);
                for (int cubeY : cubeYs) {
                    if (request.cancelled().getAsBoolean()) {
                        break;
                    }
                    generated.add(PerCubeFullAssembly.generate(inputs, CubePos.of(cx, cubeY, cz)));
                }
            } else {
                // Without exact sky, a skylit column uses its cover ceiling as the sky ceiling.
                int skyCeiling = !exactSky && skylit ? coverCeilingCube(cx, cz) : Integer.MIN_VALUE;
                generated = PerCubeFullAssembly.terrainOnlyColumn(terrainInputs, cx, cz, cubeYs,
                        request.cancelled(), exactSky, skyCeiling);
            }
            // Counts every built cube, before air-only cubes are filtered.
            builtCubes.addAndGet(generated.size());
            if (FarLodStageProbe.ENABLED) {
                FarLodStageProbe.CUBES.addAndGet(generated.size());
            }
            List<LayeredChunkGenerator.GeneratedFullCube> content = new ArrayList<>(generated.size());
            for (LayeredChunkGenerator.GeneratedFullCube cube : generated) {
                // Air-only cubes are built but never shipped.
                if (!cube.section().hasOnlyAir()) {
                    content.add(cube);
                }
            }
            if (FarLodStageProbe.ENABLED) {
                FarLodStageProbe.CONTENT_CUBES.addAndGet(content.size());
            }
            return content;
        }

        /**
         * The column's cube Ys: the probed layer ranges plus the wonder providers' extra cubes,
         * minus the cubes inside the near view, ordered nearest to the centre first.
         */
        private IntArrayList cubeYs(int cx, int cz, ColumnRequest request) {
            // Uses primarySurface true and drops near-view rows.
            return cubeYs(cx, cz, request, true, null);
        }

        /**
         * @param nearRows collects the cube Ys inside the near view, ascending, instead of dropping
         *     them; null drops them
         */
        private IntArrayList cubeYs(int cx, int cz, ColumnRequest request,
                                    boolean primarySurface, @Nullable IntArrayList nearRows) {
            // A null range list means there is no content, so an empty row list is returned.
            List<FarLodPlanner.CubeRange> ranges = layerProbes.ranges(cx, cz, request, minCubeY, maxCubeY,
                    depthCubes, decorate, primarySurface);
            if (ranges == null) {
                return new IntArrayList();
            }
            int lo = Math.max(minCubeY, request.minCubeY());
            int hi = Math.min(maxCubeY, request.maxCubeY());
            // Each provider's extra cubes for this column are merged into the ranges, with the
            // clip bounds passed along.
            for (FarLodWonders wonders : FarLodWonders.PROVIDERS) {
                FarLodPlanner.addExtraCubes(ranges, wonders.extraCubes(inputs.level(), cx, cz), lo, hi);
            }
            // Collect ascending and deduplicated, then reorder nearest-first over all rows.
            TreeSet<Integer> ordered = new TreeSet<>();
            // Near-view rows are collected in a sorted set only when the caller asked for them.
            TreeSet<Integer> near = nearRows == null ? null : new TreeSet<>();
            for (FarLodPlanner.CubeRange range : ranges) {
                for (int y = range.minY(); y <= range.maxY(); y++) {
                    // Overlapping ranges add each cube Y once, because the sets deduplicate.
                    if (!FarLodPlanner.insideNearView(cx, y, cz,
                            request.centreCubeX(), request.centreCubeY(), request.centreCubeZ(),
                            request.horizontalRadius(), request.verticalRadius())) {
                        ordered.add(y);
                    } else if (near != null) {
                        near.add(y);
                    }
                }
            }
            // Appended ascending from the sorted set, after anything the caller's list already
            // held.
            if (near != null) {
                for (int y : near) {
                    nearRows.add(y);
                }
            }
            // The deduplicated far rows are reordered so that those closest to the request's
            // centre cube Y come first.
            int[] nearest = FarLodPlanner.nearestFirst(
                    ordered.stream().mapToInt(Integer::intValue).toArray(), request.centreCubeY());
            return new IntArrayList(nearest);
        }

        /** The single cube range of one layer's Y span. */
        private static FarLodPlanner.CubeRange[] layerMask(Layer layer) {
            // A one-element mask covering the layer's cube span, used to test whether the primary
            // intersects the clip.
            return new FarLodPlanner.CubeRange[]{new FarLodPlanner.CubeRange(
                    FarLodPlanner.cubeOf(layer.minY()), FarLodPlanner.cubeOf(layer.maxY()))};
        }

        /** The cached per-column sky ceiling cube from the primary layer's world-surface probes. */
        private int coverCeilingCube(int cx, int cz) {
            long key = FarLodPlanner.pack(cx, cz);
            // The Integer.MIN_VALUE default means not cached. A stored ceiling is returned without
            // probing again.
            int cached = coverTops.get(key);
            if (cached != Integer.MIN_VALUE) {
                return cached;
            }
            // One world-surface noise top for each cover probe offset in the primary layer.
            int[] tops = new int[FarLodPlanner.COVER_PROBE_OFFSETS.length];
            for (int i = 0; i < tops.length; i++) {
                tops[i] = layerProbes.noiseTop(layerProbes.primaryIndex, cx, cz,
                        FarLodPlanner.COVER_PROBE_OFFSETS[i][0], FarLodPlanner.COVER_PROBE_OFFSETS[i][1],
                        Heightmap.Types.WORLD_SURFACE);
            }
            // The planner reduces the probe tops to one ceiling cube, which is cached until
            // trimProbes clears the map.
            int ceiling = FarLodPlanner.coverCeilingCube(tops);
            coverTops.put(key, ceiling);
            return ceiling;
        }

        private void trimProbes() {
            // When the probes clear under their cap, the per-column caches clear with them.
            if (layerProbes.clearIfAbove(MAX_PROBE_ENTRIES, coverTops.size() + windowHints.size())) {
                coverTops.clear();
                windowHints.clear();
            }
        }

        private static CompactLightLayer light(byte @Nullable [] data) {
            // A null layer becomes an absent light layer. Otherwise the array is cloned, because
            // sky rows may alias arrays still held by the cubes.
            return data == null
                    ? CompactLightLayer.absent()
                    : CompactLightLayer.from(new DataLayer(data.clone()));
        }
    }
}
