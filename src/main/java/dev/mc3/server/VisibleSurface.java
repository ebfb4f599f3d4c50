/*
 * Ranks cubes by how likely they are to be seen from a camera cube, using an estimated terrain
 * surface height for each cube column. Heights come from a probe function that the production
 * constructor runs on a small shared pool, while the package-private constructors take the probe
 * and executor directly. Results are memoized in a synchronized map, and a concurrent set of
 * pending keys keeps each column submitted at most once at a time. classify, cameraAboveSurface
 * and the surface-shell methods all read heights through top, so an early call can see UNKNOWN and
 * a later call the real height. One instance is kept per level in a weak map.
 */
package dev.mc3.server;

import dev.mc3.LinuxThreadNice;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Estimates the visible rendered surfaces. */
public final class VisibleSurface {
  // Visibility classes returned by classify; lower values come first.
  public static final int SURFACE_AHEAD = 0;  // band around ahead-of-camera terrain, plus the immediate ring
  public static final int SURFACE_BEHIND = 1;  // band around terrain behind the camera
  public static final int AIR_AHEAD = 2;  // a cube above the surface band, ahead of the camera
  public static final int OTHER = 3;  // everything else: below the band, or above it behind the camera

  // How far, in blocks, the surface band reaches below and above the surface top.
  static final int BAND_BELOW = 4;
  static final int BAND_ABOVE = 7;

  // Cubes within this (Chebyshev, horizontally) of the camera are ahead regardless of facing.
  static final int ALWAYS_AHEAD_RADIUS = 2;

  // Cached value for a column whose probe has not finished.
  private static final int UNKNOWN = Integer.MIN_VALUE;
  /**
   * Once this many columns are stored, the next finished probe empties the whole cache first, so
   * columns already known are probed again on their next use.
   */
  private static final int MAX_CACHED_COLUMNS = 32 * 1024;

  // Cap on probes in flight: a probe over the cap, or one the executor rejects, just answers "unknown".
  static final int MAX_QUEUED_PROBES = 4096;

  /**
   * Shared by every instance, so probes from all levels compete for the same threads and queue.
   */
  private static final Executor PROBE_EXECUTOR = probeExecutor();

  /**
   * Read once at class load: ordering stays on unless the mc3.visibilityOrder property equals
   * "false", ignoring case.
   */
  private static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("mc3.visibilityOrder"));

  /**
   * Weak keys let a level's entry be collected once nothing else references the level.
   */
  private static final Map<ServerLevel, VisibleSurface> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

  // Surface tops are memoized per cube column; the cache clears wholesale at MAX_CACHED_COLUMNS.
  private final IntBinaryOperator probe;
  private final Executor executor;
  private final Long2IntMap tops;
  /**
   * Keys of columns whose probe was submitted but has not finished; it prevents duplicate
   * submissions and is the count checked against MAX_QUEUED_PROBES.
   */
  private final Set<Long> inFlight = ConcurrentHashMap.newKeySet();

  private VisibleSurface(LayeredChunkGenerator generator, RandomState randomState) {
    this(noiseProbe(generator, randomState), PROBE_EXECUTOR);
  }

  VisibleSurface(IntBinaryOperator probe) {
    // Runs each probe inline on the calling thread, so top returns the fresh height on the very
    // first call.
    this(probe, Runnable::run);
  }

  VisibleSurface(IntBinaryOperator probe, Executor executor) {
    this.probe = probe;
    this.executor = executor;
    Long2IntOpenHashMap map = new Long2IntOpenHashMap();
    // A missing key reads as UNKNOWN, which is how top and its callers detect an unprobed column.
    map.defaultReturnValue(UNKNOWN);
    this.tops = Long2IntMaps.synchronize(map);
  }

  // Small bounded pool whose idle core threads time out; a full queue rejects the probe.
  private static Executor probeExecutor() {
    // One thread per eight processors, held to 1..2: 4 cores gives 0 and becomes 1, 8 gives 1, 24
    // gives 3 and becomes 2.
    int threads = Math.clamp(Runtime.getRuntime().availableProcessors() / 8, 1, 2);
    // Core equals maximum and the queue is bounded, so once it holds MAX_QUEUED_PROBES tasks
    // AbortPolicy throws RejectedExecutionException, which top catches.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(MAX_QUEUED_PROBES),
            WorldgenExecutors.workerFactory("MC3 visible-surface probe", false, Thread.MIN_PRIORITY, false),
            new ThreadPoolExecutor.AbortPolicy());
    executor.allowCoreThreadTimeOut(true);
    return LinuxThreadNice.prestart(executor);
  }

  // The primary layer's noise-only surface top at a cube column's center block.
  static IntBinaryOperator noiseProbe(LayeredChunkGenerator generator, RandomState randomState) {
    int primary = generator.primaryLayerIndex();
    // Samples the middle block of the 16-wide cube: cubeX -1 maps to block X -8, cubeX 2 to block
    // X 40.
    return (cubeX, cubeZ) -> generator.layerNoiseTopWithoutPresence(
            primary, cubeX * 16 + 8, cubeZ * 16 + 8,
            Heightmap.Types.WORLD_SURFACE, randomState);
  }

  public static boolean enabled() {
    return ENABLED;
  }

  // null for generators that are not layered.
  public static @Nullable VisibleSurface of(ServerLevel level) {
    // Other generators get no instance at all, so callers must handle null.
    if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator)) {
      return null;
    }
    // Holding the map's lock while creating keeps exactly one instance per level under concurrent
    // calls.
    synchronized (BY_LEVEL) {
      return BY_LEVEL.computeIfAbsent(level,
              lvl -> new VisibleSurface(generator, lvl.getChunkSource().randomState()));
    }
  }

  /** Primary noise-only surface top at a cube column's center, or UNKNOWN before its probe runs. */
  int top(int cubeX, int cubeZ) {
    // cubeX fills the high 32 bits and cubeZ the low 32; masking stops a negative cubeZ from
    // sign-extending into cubeX's half, so (1, -1) packs to 0x00000001FFFFFFFF.
    long key = ((long) cubeX << 32) ^ (cubeZ & 0xFFFFFFFFL);
    int cached = tops.get(key);
    if (cached != UNKNOWN) {
      return cached;
    }
    // add returns false when a probe for this key is already pending, so no second one is
    // submitted.
    if (inFlight.size() < MAX_QUEUED_PROBES && inFlight.add(key)) {
      try {
        executor.execute(() -> {
          try {
            int top = probe.applyAsInt(cubeX, cubeZ);
            // Locking the map makes the size check, clear and put one step against other probe
            // threads.
            synchronized (tops) {
              if (tops.size() >= MAX_CACHED_COLUMNS) {
                tops.clear();
              }
              tops.put(key, top);
            }
          } finally {
            // Runs even if the probe throws, so the column can be submitted again on a later call.
            inFlight.remove(key);
          }
        });
      } catch (RejectedExecutionException full) {
        // Dropping the key lets a later call retry once the queue has room.
        inFlight.remove(key);
      }
    }
    // With the inline executor this already holds the new height; with the pool it is usually
    // still UNKNOWN.
    return tops.get(key);
  }

  int queuedProbes() {
    return inFlight.size();
  }

  private static int bandMin(int top) {
    return Math.floorDiv(top - 1 - BAND_BELOW, 16);
  }

  private static int bandMax(int top) {
    return Math.floorDiv(top - 1 + BAND_ABOVE, 16);
  }

  // Band edges in cube coordinates for a column; an unprobed column yields the bands of the UNKNOWN value.
  int bandMinCube(int cubeX, int cubeZ) {
    return bandMin(top(cubeX, cubeZ));
  }

  int bandMaxCube(int cubeX, int cubeZ) {
    return bandMax(top(cubeX, cubeZ));
  }

  /** One of the visibility class constants for a cube, seen from the camera cube. */
  public int classify(CubePos cube, CubePos camera, @Nullable Vec3 look) {
    // This near ring on the camera's level returns before top, so no probe is queued for these
    // cubes.
    if (cube.y() == camera.y() && Math.max(Math.abs(cube.x() - camera.x()), Math.abs(cube.z() - camera.z())) <= ALWAYS_AHEAD_RADIUS) {
      return SURFACE_AHEAD;
    }
    boolean ahead = isAhead(cube, camera, look);
    int surfaceTop = top(cube.x(), cube.z());
    if (surfaceTop == UNKNOWN) {
      // No surface data: ordered only by facing.
      return ahead ? SURFACE_AHEAD : SURFACE_BEHIND;
    }
    int min = bandMin(surfaceTop);
    int max = bandMax(surfaceTop);
    // For top 64 the band is cubes 3..4: cube y 3 ahead gives SURFACE_AHEAD, y 6 ahead gives
    // AIR_AHEAD, y 6 behind or y 1 gives OTHER.
    if (cube.y() >= min && cube.y() <= max) {
      return ahead ? SURFACE_AHEAD : SURFACE_BEHIND;
    }
    if (cube.y() > max && ahead) {
      return AIR_AHEAD;  // above the local surface band
    }
    return OTHER;  // below the band, or above it behind the camera
  }

  /** Whether the camera cube is above its column's surface band; an unprobed column reads as not above. */
  public boolean cameraAboveSurface(CubePos camera) {
    int surfaceTop = top(camera.x(), camera.z());
    // For top 64 the band ends at cube 4, so a camera at cube y 5 is above the surface and one at
    // y 4 is not.
    return surfaceTop != UNKNOWN && camera.y() > bandMax(surfaceTop);
  }

  // "Ahead" follows the view vector's horizontal direction; with no look vector, or near the camera, every
  // cube counts as ahead.
  static boolean isAhead(CubePos cube, CubePos camera, @Nullable Vec3 look) {
    int dx = cube.x() - camera.x();
    int dz = cube.z() - camera.z();
    if (look == null || Math.max(Math.abs(dx), Math.abs(dz)) <= ALWAYS_AHEAD_RADIUS) {
      return true;
    }
    // The dot product is zero or positive within 90 degrees of the look direction, so
    // perpendicular columns count as ahead; with look (1, 0, 0), dx -3 and dz 5 give -3, behind.
    return dx * look.x + dz * look.z >= 0;
  }

  /**
   * Surface cubes of the columns within the radius that lie roughly in the look direction. Columns inside
   * ALWAYS_AHEAD_RADIUS count regardless of facing (matching classify). Columns still probing are skipped.
   */
  public List<CubePos> surfaceShell(CubePos camera, @Nullable Vec3 look, int radius) {
    // Passing false means unknown columns are simply skipped rather than nulling the result.
    List<CubePos> shell = surfaceShellOrNull(camera, look, radius, false);
    return shell == null ? List.of() : shell;
  }

  /** The same surface shell, or null while any requested column's probe is still unknown. */
  public @Nullable List<CubePos> completeSurfaceShell(CubePos camera, @Nullable Vec3 look, int radius) {
    return surfaceShellOrNull(camera, look, radius, true);
  }

  private @Nullable List<CubePos> surfaceShellOrNull(CubePos camera, @Nullable Vec3 look, int radius,
          boolean requireComplete) {
    // Only the horizontal part of the view is used; when it is near zero, as for a view straight
    // up or down, the angle filter below is skipped and every column is kept.
    double lookLength = look == null ? 0 : Math.hypot(look.x, look.z);
    List<CubePos> shell = new ArrayList<>();
    boolean complete = true;
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        boolean near = Math.max(Math.abs(dx), Math.abs(dz)) <= ALWAYS_AHEAD_RADIUS;
        // Outside the near ring, keep only columns within 60 degrees of the look direction.
        if (!near && lookLength > 1.0E-6
                && (dx * look.x + dz * look.z) / (Math.hypot(dx, dz) * lookLength) < 0.5) {
          continue;
        }
        int cubeX = camera.x() + dx;
        int cubeZ = camera.z() + dz;
        int surfaceTop = top(cubeX, cubeZ);
        if (surfaceTop == UNKNOWN) {
          complete = false;
          continue;
        }
        // The cube holding block top - 1: top 64 gives cube 3, top 16 gives cube 0, top 0 gives
        // cube -1.
        int surfaceY = Math.floorDiv(surfaceTop - 1, 16);
        if (surfaceY >= bandMin(surfaceTop) && surfaceY <= bandMax(surfaceTop)) {
          shell.add(CubePos.of(cubeX, surfaceY, cubeZ));
        }
      }
    }
    // Unknown columns have still had probes queued by top, so a later call can return a complete
    // shell.
    return !requireComplete || complete ? shell : null;
  }
}
