/*
 * Tracks which lower-band Distant Horizons sources each upper-band section build reads for its
 * side sky, and asks the upper module to reload a section when those reads may have changed.
 * Modules register per world and minimum Y. beginBuild opens a thread-local Build and a
 * per-section Watch, and captureRenderSource converts up to five lower sources through an LRU
 * cache with a byte budget. lowerColumn and recordSideSkyDependence serve and record per-cell
 * reads, and endBuild commits the read depths and hashes to the Watch. onSourceUpdated later
 * rehashes only the consulted runs of a changed source and reloads only the watches whose hash
 * differs. LOCK guards the shared maps, the cache and the watch flags, while conversion and
 * reloader callbacks run outside it, and reloads inside a cooldown are coalesced onto a scheduler.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

public final class DhSideSkySections {
    private static final int SOURCE_WIDTH = 64;
    /**
     * Sources are SOURCE_WIDTH columns square, so COLUMN_COUNT = 64 * 64 cells, indexed x * 64 +
     * z; COLUMN_COUNT - 16 also serves as the height offset between a lower and an upper band's
     * minimum Y.
     */
    private static final int COLUMN_COUNT = 4096;
    /**
     * Seed and multiplier for the xor-then-multiply hashes below; changing either changes every
     * committed hash, which only makes the next comparison reload.
     */
    private static final long HASH_OFFSET = 0xcbf29ce484222325L;
    private static final long HASH_PRIME = 0x100000001b3L;
    /**
     * Shared empty cells and depths for a source that was captured but never consulted; their hash
     * is the seed alone, so later updates to that source never trigger a reload.
     */
    private static final int[] NO_CELLS = new int[0];
    /**
     * Soft ceiling on the summed CacheEntry byte estimates; putCache evicts least recently used
     * entries above it.
     */
    private static final long CACHE_BYTE_BUDGET = 64L * 1024L * 1024L;

    private static final Object LOCK = new Object();
    private static final IdentityHashMap<Object, ModuleState> MODULES_BY_IDENTITY = new IdentityHashMap<>();
    private static final IdentityHashMap<IClientLevelWrapper, ModuleState> MODULES_BY_WRAPPER = new IdentityHashMap<>();
    /**
     * World to (minY to module): the band lookup used to find the lower module of a build.
     */
    private static final IdentityHashMap<Object, Map<Integer, ModuleState>> MODULES_BY_WORLD = new IdentityHashMap<>();
    /**
     * World to (lower minY to watches), so a registration or update on a band reaches only the
     * watches that read from it.
     */
    private static final IdentityHashMap<Object, Map<Integer, Set<Watch>>> WATCHES_BY_BAND = new IdentityHashMap<>();
    /**
     * Section object to its single live Watch; comparing identity against this map is how closed
     * or replaced watches are detected.
     */
    private static final IdentityHashMap<Object, Watch> WATCHES_BY_SECTION = new IdentityHashMap<>();
    /**
     * Access-ordered, so iteration starts at the least recently used entry and putCache evicts
     * from the front.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(1024, 0.75f, true);
    private static long cacheBytes;
    /**
     * Current build of this thread; nested builds chain through Build.parent.
     */
    private static final ThreadLocal<Build> BUILD = new ThreadLocal<>();

    /**
     * Reload requests for a watch that arrive within this cooldown of its last
     * reload are coalesced into one deferred reload on a single daemon thread.
     */
    private static final long DEFAULT_RELOAD_COOLDOWN_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);
    private static final long NEVER_RELOADED = Long.MIN_VALUE;
    /**
     * Volatile so the scheduler thread sees the test overrides, which are written under LOCK.
     */
    private static volatile long reloadCooldownNanos = DEFAULT_RELOAD_COOLDOWN_NANOS;
    private static volatile LongSupplier reloadClock = System::nanoTime;
    private static volatile ReloadScheduler reloadScheduler = new ExecutorReloadScheduler();
    /**
     * Bumped by resetForTests; a flush scheduled under an older epoch does nothing.
     */
    private static long stateEpoch;

    /** Schedules deferred flushes of coalesced reloads. */
    interface ReloadScheduler {
        void schedule(Runnable reload, long delayNanos);
    }

    /** Creates its single daemon thread lazily on first use. */
    private static final class ExecutorReloadScheduler implements ReloadScheduler {
        private volatile ScheduledExecutorService executor;

        @Override
        public void schedule(Runnable reload, long delayNanos) {
            // Double-checked creation: the volatile read lets later calls skip the lock, and the
            // second read under the lock keeps concurrent first calls from creating two executors.
            ScheduledExecutorService scheduled = executor;
            if (scheduled == null) {
                synchronized (this) {
                    scheduled = executor;
                    if (scheduled == null) {
                        scheduled = Executors.newSingleThreadScheduledExecutor(task -> {
                            Thread thread = new Thread(task, "mc3-side-sky-reload");
                            // A daemon thread, so a pending deferred reload never keeps the JVM
                            // alive.
                            thread.setDaemon(true);
                            return thread;
                        });
                        executor = scheduled;
                    }
                }
            }
            scheduled.schedule(reload, delayNanos, TimeUnit.NANOSECONDS);
        }
    }

    /** Source lookup for a module's full data. */
    interface SourceProvider {
        Long getTimestampForPos(long pos);
        FullDataSourceV2 get(long pos);
    }

    /**
     * A registered module, with its world and minimum Y read once at registration; cacheVersion is
     * bumped on each source update so that a load straddling the update is not cached.
     */
    private static final class ModuleState {
        final Object identity;
        final IClientLevelWrapper wrapper;
        final Object world;
        final int minY;
        final SourceProvider provider;
        final LongConsumer reloader;
        long cacheVersion;

        ModuleState(Object identity, IClientLevelWrapper wrapper,
                    SourceProvider provider, LongConsumer reloader) {
            this.identity = identity;
            this.wrapper = wrapper;
            this.world = wrapper.getWrappedMcObject();
            this.minY = wrapper.getMinHeight();
            this.provider = provider;
            this.reloader = reloader;
        }
    }

    /**
     * Per-section dependence record. lowerPositions holds the section position and its four
     * cardinal neighbours, and sequence is bumped by each invalidation so a build in flight can
     * tell it read stale data. reloadQueued, reloadDue and reloadScheduled keep a watch from
     * queuing a second immediate reload before its next build, or a second flush while one is
     * pending.
     */
    private static final class Watch {
        final Object section;
        final long pos;
        final Set<Long> lowerPositions;
        final Object world;
        final int lowerMinY;
        /** State committed by builds of this section, by lower source position. */
        final Map<Long, LowerState> lowerStates = new HashMap<>();
        ModuleState upper;
        long sequence;
        boolean reloadQueued;
        /**
         * Long.MIN_VALUE makes the first request reload at once: now - Long.MIN_VALUE overflows to
         * either a negative or a huge elapsed value, and both pass the cooldown test.
         */
        long lastReloadNanos = Long.MIN_VALUE;
        boolean reloadDue;
        boolean reloadScheduled;

        Watch(Object section, long pos, Set<Long> lowerPositions, ModuleState upper,
              Object world, int lowerMinY) {
            this.section = section;
            this.pos = pos;
            this.lowerPositions = lowerPositions;
            this.upper = upper;
            this.world = world;
            this.lowerMinY = lowerMinY;
        }
    }

    private record Reload(ModuleState upper, long pos) {}

    /** Converted lower columns of one source. */
    private record Snapshot(DhSideSky.LowerColumn[] columns) {}

    /** The source a captured render container presented, and its converted face. */
    private record CapturedSource(long pos, Snapshot snapshot) {}

    /**
     * The per-column depths a committed build consulted, plus a hash over
     * those depths and everything at or above them.
     */
    private static final class LowerState {
        /**
         * Cells are sorted ascending, with depths parallel to them; null cells and depths mean
         * depth-all.
         */
        int[] cells;
        int[] depths;
        long hash;

        LowerState(int[] cells, int[] depths, long hash) {
            this.cells = cells;
            this.depths = depths;
            this.hash = hash;
        }
    }

    private record CacheKey(ModuleState module, long pos) {}

    private record CacheEntry(Snapshot snapshot, int bytes) {}

    private record ColumnData(int[] mins, int[] maxs) {}

    private record Converted(DhSideSky.LowerColumn[] columns, int bytes) {}

    /**
     * An absent source is cached with a null snapshot and a nominal 64-byte charge, so it is not
     * looked up again on every capture; an uncacheable load, one that threw, is never stored.
     */
    private record Load(Snapshot snapshot, boolean cacheable, int bytes) {
        static Load absent() {
            return new Load(null, true, SOURCE_WIDTH);
        }

        static Load uncacheable() {
            return new Load(null, false, 0);
        }
    }

    private static final class Build {
        final Object section;
        final long pos;
        final Watch watch;
        final long startSequence;
        final Build parent;
        final Object world;
        final int upperMinY;
        final int lowerMinY;
        /**
         * Keyed by the render container list by identity, which is what views expose as view.data.
         */
        final IdentityHashMap<LongArrayList, CapturedSource> snapshots =
                new IdentityHashMap<>();
        /** Shallowest consulted depth per cell, by lower source position. */
        final HashMap<Long, Int2IntOpenHashMap> lowerCellDepths = new HashMap<>();

        /**
         * Set when a dependence could not be attributed to a captured source;
         * every face of this build then commits as depth-all.
         */
        boolean unattributedDependence;

        Build(Object section, long pos, Watch watch, Build parent,
              Object world, int upperMinY, int lowerMinY) {
            this.section = section;
            this.pos = pos;
            this.watch = watch;
            // Compared with watch.sequence at endBuild: any invalidation during the build means
            // its reads may be stale.
            this.startSequence = watch.sequence;
            this.parent = parent;
            this.world = world;
            this.upperMinY = upperMinY;
            this.lowerMinY = lowerMinY;
        }
    }

    private DhSideSkySections() {
    }

    /** Registers a DH client level module. */
    public static void registerModule(ClientLevelModule module, IDhClientLevel level) {
        // The module itself is the identity, so onSourceUpdated and closeModule must be given the
        // same module object.
        registerModule(module, level.getClientLevelWrapper(), module.fullDataSourceProvider,
                module::reloadPos);
    }

    /** Registers a module backed by a DH full data source provider. */
    public static void registerModule(Object identity, IClientLevelWrapper wrapper,
                                      FullDataSourceProviderV2 fullProvider,
                                      LongConsumer reloader) {
        // Without a wrapper there is no world or minimum Y to key on, so nothing is registered.
        if (wrapper == null) return;
        SourceProvider provider = new SourceProvider() {
            @Override
            public Long getTimestampForPos(long pos) { return fullProvider.getTimestampForPos(pos); }

            @Override
            public FullDataSourceV2 get(long pos) { return fullProvider.get(pos); }
        };
        registerModule(identity, wrapper, provider, reloader);
    }

    /** Registers a module and invalidates the watches on its band. */
    static void registerModule(Object identity, IClientLevelWrapper wrapper,
                               SourceProvider provider, LongConsumer reloader) {
        List<Reload> reloads = new ArrayList<>();
        synchronized (LOCK) {
            // A second registration of the same identity is ignored; a different identity with the
            // same wrapper or band replaces the earlier lookups.
            if (MODULES_BY_IDENTITY.containsKey(identity)) return;
            ModuleState module = new ModuleState(identity, wrapper, provider, reloader);
            MODULES_BY_IDENTITY.put(identity, module);
            MODULES_BY_WRAPPER.put(wrapper, module);
            MODULES_BY_WORLD.computeIfAbsent(module.world, ignored -> new HashMap<>())
                    .put(module.minY, module);
            // Watches reading this band may have built against a previous module or none, so every
            // one of them is invalidated.
            collectInvalidations(module.world, module.minY, reloads);
        }
        // Reloaders run after LOCK is released, here and in every caller of reload.
        reload(reloads);
    }

    private static ModuleState moduleAt(Object world, int minY) {
        Map<Integer, ModuleState> modules = MODULES_BY_WORLD.get(world);
        return modules == null ? null : modules.get(minY);
    }

    static int trackedModuleCountForTests() {
        synchronized (LOCK) { return MODULES_BY_IDENTITY.size(); }
    }

    static int trackedWorldCountForTests() {
        synchronized (LOCK) { return MODULES_BY_WORLD.size(); }
    }

    /** Clears every registration and cache and restores the default scheduler. */
    static void resetForTests() {
        synchronized (LOCK) {
            MODULES_BY_IDENTITY.clear(); MODULES_BY_WRAPPER.clear();
            MODULES_BY_WORLD.clear(); WATCHES_BY_BAND.clear();
            WATCHES_BY_SECTION.clear(); CACHE.clear(); cacheBytes = 0L;
            // Makes every flush scheduled before the reset return without acting.
            stateEpoch++;
            // A zero cooldown makes each request reload immediately unless parent updates are
            // paused.
            reloadCooldownNanos = 0L; reloadClock = System::nanoTime;
            reloadScheduler = new ExecutorReloadScheduler();
        }
        // Only the calling thread's build is cleared.
        BUILD.remove();
    }

    static void setReloadCoalescingForTests(long cooldownNanos, LongSupplier clock,
                                            ReloadScheduler scheduler) {
        synchronized (LOCK) {
            reloadCooldownNanos = cooldownNanos;
            reloadClock = clock;
            reloadScheduler = scheduler;
        }
    }

    /** Lower depth mutation bumps the version under the same lock as map removal. */
    public static void onSourceUpdated(Object identity, long pos, FullDataSourceV2 source) {
        // The first pass under the lock only finds the watches whose lower positions include pos;
        // with none, the cached face is dropped and cacheVersion bumped so an in-flight capture
        // does not store the old face.
        List<Watch> matching = new ArrayList<>();
        ModuleState module;
        synchronized (LOCK) {
            module = MODULES_BY_IDENTITY.get(identity);
            // A module that lost its band to a later registration is not the lower module of any
            // build, so its updates are ignored.
            if (module == null || moduleAt(module.world, module.minY) != module) return;
            Map<Integer, Set<Watch>> bands = WATCHES_BY_BAND.get(module.world);
            Set<Watch> watches = bands == null ? null : bands.get(module.minY);
            if (watches != null) for (Watch watch : watches)
                if (watch.lowerPositions.contains(pos)) matching.add(watch);
            if (matching.isEmpty()) {
                module.cacheVersion++;
                CacheKey key = new CacheKey(module, pos);
                CacheEntry previous = CACHE.remove(key);
                if (previous != null) cacheBytes -= previous.bytes();
                return;
            }
        }

        // Conversion runs outside the lock. Its upperMinY is module.minY + 4080, the upper band
        // that beginBuild pairs with this lower band, so the intervals match what captures
        // produce.
        Converted converted = null;
        if (source != null && source.getPos() == pos) {
            try {
                converted = convertColumns(source, module.minY, module.minY + COLUMN_COUNT - 16);
            } catch (RuntimeException ignored) {
                // Malformed face: every matching watch reloads.
            }
        }
        boolean comparable = converted != null;

        List<Reload> reloads = new ArrayList<>();
        synchronized (LOCK) {
            // The module may have been closed or replaced during conversion; then nothing is
            // touched.
            if (MODULES_BY_IDENTITY.get(identity) != module || moduleAt(module.world, module.minY) != module) return;
            module.cacheVersion++;
            CacheKey key = new CacheKey(module, pos);
            CacheEntry previous = CACHE.remove(key);
            if (previous != null) cacheBytes -= previous.bytes();
            // The fresh face replaces the cache entry, so commitLowerStates and the next capture
            // see it without loading the source again.
            if (converted != null) putCache(key, new CacheEntry(
                    new Snapshot(converted.columns()), converted.bytes()));
            for (Watch watch : matching) {
                // Skips watches closed or replaced since the first pass.
                if (WATCHES_BY_SECTION.get(watch.section) != watch) continue;
                LowerState state = watch.lowerStates.get(pos);
                // Example: a build consulted only cell 5 at depth -3000. If the update changed
                // only runs of cell 5 lying at or below -3000, or other cells, the hash is equal
                // and the section is left alone.
                if (comparable && state != null && hashConsulted(
                        converted.columns(), state.cells, state.depths) == state.hash)
                    continue; // consulted columns are unchanged
                // Bumping the sequence also makes a build of this section that is running now
                // request its own reload at endBuild, even when requestReload is suppressed here.
                watch.sequence++;
                requestReload(watch, reloads);
            }
        }
        reload(reloads);
    }

    /**
     * Unregisters a module, drops its watches and cached sources, and
     * invalidates the watches on its band if it was the band's module.
     */
    public static void closeModule(Object identity) {
        List<Reload> reloads = new ArrayList<>();
        synchronized (LOCK) {
            ModuleState module = MODULES_BY_IDENTITY.remove(identity);
            if (module == null) return;
            // The wrapper lookup is only removed if a later registration has not already replaced
            // it.
            if (MODULES_BY_WRAPPER.get(module.wrapper) == module) MODULES_BY_WRAPPER.remove(module.wrapper);
            boolean lowerLookupRemoved = moduleAt(module.world, module.minY) == module;
            if (lowerLookupRemoved) {
                Map<Integer, ModuleState> modules = MODULES_BY_WORLD.get(module.world);
                modules.remove(module.minY);
                if (modules.isEmpty()) MODULES_BY_WORLD.remove(module.world);
            }
            // Iterates a copy because removeWatch changes WATCHES_BY_SECTION; only watches whose
            // upper module is this one are dropped.
            for (Watch watch : new ArrayList<>(WATCHES_BY_SECTION.values()))
                if (watch.upper == module) removeWatch(watch);
            Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = CACHE.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<CacheKey, CacheEntry> entry = iterator.next();
                if (entry.getKey().module() == module) {
                    cacheBytes -= entry.getValue().bytes(); iterator.remove();
                }
            }
            // Watches that read this band lose their lower module and are rebuilt; if another
            // module had already replaced this one on the band, they are untouched.
            if (lowerLookupRemoved) collectInvalidations(module.world, module.minY, reloads);
        }
        reload(reloads);
    }

    public static void beginBuild(Object section, long pos, IClientLevelWrapper wrapper) {
        // A windowed build is a background rebuild: parent updates wait until it ends.
        DhBackgroundHandOver.begin();
        Object world = wrapper.getWrappedMcObject();
        int upperMinY = wrapper.getMinHeight();
        // The lower band starts COLUMN_COUNT - 16 blocks lower; for example an upper min Y of -64
        // gives a lower min Y of -4144.
        int lowerMinY = upperMinY - COLUMN_COUNT + 16;
        Set<Long> lowerPositions = new HashSet<>();
        lowerPositions.add(pos);
        // A build may read the lower source under the section and across each of its four edges,
        // so all five positions are watched.
        for (EDhDirection direction : EDhDirection.CARDINAL_COMPASS)
            lowerPositions.add(DhSectionPos.getAdjacentPos(pos, direction));

        Watch watch;
        Build parent = BUILD.get();
        Build build;
        synchronized (LOCK) {
            ModuleState upper = MODULES_BY_WRAPPER.get(wrapper);
            watch = WATCHES_BY_SECTION.get(section);
            // A watch is created once per section object; a reused watch keeps its original pos,
            // lower positions and band, and only refreshes its upper module.
            if (watch == null) {
                watch = new Watch(section, pos, lowerPositions, upper, world, lowerMinY);
                WATCHES_BY_SECTION.put(section, watch);
                WATCHES_BY_BAND.computeIfAbsent(world, ignored -> new HashMap<>())
                        .computeIfAbsent(lowerMinY, ignored -> new HashSet<>()).add(watch);
            } else {
                watch.upper = upper;
            }
            watch.reloadQueued = false; // a new reload may be requested again
            build = new Build(section, pos, watch, parent, world, upperMinY, lowerMinY);
        }
        // The thread's previous build, if any, stays reachable as parent and is restored by
        // endBuild.
        BUILD.set(build);
    }

    /**
     * Captures the converted lower source behind a render source, at most
     * five per build.
     */
    public static void captureRenderSource(ColumnRenderSource source) {
        Build build = BUILD.get();
        // At most five containers per build, matching the five watched positions; a container
        // already captured is not converted again.
        if (build == null || source == null || build.snapshots.size() >= 5
                || build.snapshots.containsKey(source.renderDataContainer)) return;
        ModuleState lower;
        // The lower module is looked up per capture, so a module registered mid-build is used from
        // then on.
        synchronized (LOCK) { lower = moduleAt(build.world, build.lowerMinY); }
        // A missing lower module is still recorded with a null snapshot, which makes lowerColumn
        // return null for it and commitLowerStates drop any state for that position.
        Snapshot captured = lower == null ? null
                : capture(source.pos, build.upperMinY, lower);
        build.snapshots.put(source.renderDataContainer,
                new CapturedSource(source.pos, captured));
    }

    /** The lower column for the view's cell in the current build, or null. */
    public static DhSideSky.LowerColumn lowerColumn(ColumnRenderView view) {
        Build build = BUILD.get();
        // voidDataOffset is the column index x * 64 + z; values outside 0 to 4095 have no column.
        if (build == null || view.voidDataOffset < 0
                || view.voidDataOffset >= COLUMN_COUNT) return null;
        CapturedSource captured = build.snapshots.get(view.data);
        Snapshot snapshot = captured == null ? null : captured.snapshot();
        return snapshot == null ? null : snapshot.columns()[view.voidDataOffset];
    }

    /**
     * Records the shallowest depth consulted per lower cell;
     * {@code Integer.MAX_VALUE} records nothing.
     */
    public static void recordSideSkyDependence(ColumnRenderView view, int depth) {
        Build build = BUILD.get();
        if (build == null || depth == Integer.MAX_VALUE) return;

        CapturedSource captured = build.snapshots.get(view.data);
        final int cell = view.voidDataOffset;
        // A read from an uncaptured container or an out-of-range cell cannot be tied to one
        // source, so the whole build falls back to depth-all.
        if (captured == null || cell < 0 || cell >= COLUMN_COUNT) {
            build.unattributedDependence = true;
            return;
        }
        Int2IntOpenHashMap cells = build.lowerCellDepths.computeIfAbsent(
                captured.pos(), ignored -> new Int2IntOpenHashMap(8));
        // Keeps the minimum: depths 50, then 20, then 30 for one cell leave 20, because a lower
        // cut includes more runs.
        if (depth < cells.getOrDefault(cell, Integer.MAX_VALUE))
            cells.put(cell, depth);
    }

    /**
     * Ends the current build, restores any enclosing build, and commits the
     * lower state it consulted.
     */
    public static void endBuild(Object section) {
        Build build = BUILD.get(); if (build == null) return;
        DhBackgroundHandOver.end();
        // The thread-local build is popped before any check, so a mismatched section still unwinds
        // the nesting.
        if (build.parent == null) BUILD.remove(); else BUILD.set(build.parent);
        List<Reload> reloads = new ArrayList<>(1);
        synchronized (LOCK) {
            // Commits only if this is the build's own section and its watch is still the live one;
            // a closed or replaced section commits nothing.
            if (build.section == section && WATCHES_BY_SECTION.get(section) == build.watch) {
                commitLowerStates(build, reloads);
                // An invalidation between beginBuild and now means the build may have read a stale
                // face.
                if (build.watch.sequence != build.startSequence) requestReload(build.watch, reloads);
            }
        }
        reload(reloads);
    }

    public static void closeSection(Object section) {
        synchronized (LOCK) {
            Watch watch = WATCHES_BY_SECTION.get(section);
            if (watch != null) removeWatch(watch);
        }
    }

    private static Snapshot capture(long pos, int upperMinY, ModuleState lower) {
        CacheKey key = new CacheKey(lower, pos);
        long version;
        synchronized (LOCK) {
            // A cache hit also marks the entry as most recently used.
            CacheEntry cached = CACHE.get(key);
            if (cached != null) return cached.snapshot();
            // The version is read under the same lock as the lookup; a source update during the
            // load bumps it and keeps the stale result out of the cache.
            version = lower.cacheVersion;
        }

        Load loaded = load(pos, upperMinY, lower);
        if (loaded.cacheable()) synchronized (LOCK) {
            // Nothing is cached for a module closed during the load.
            if (MODULES_BY_IDENTITY.get(lower.identity) == lower && lower.cacheVersion == version)
                putCache(key, new CacheEntry(loaded.snapshot(), loaded.bytes()));
        }
        return loaded.snapshot();
    }

    private static Load load(long pos, int upperMinY, ModuleState lower) {
        try {
            // No timestamp means the provider holds no data for pos, and that absence is cached.
            if (lower.provider.getTimestampForPos(pos) == null) return Load.absent();
            // try-with-resources closes the source once its columns are converted into int arrays.
            try (FullDataSourceV2 source = lower.provider.get(pos)) {
                // A source reporting a different position is treated as absent.
                if (source == null || source.getPos() != pos) return Load.absent();
                Converted converted = convertColumns(source, lower.minY, upperMinY);
                return new Load(new Snapshot(converted.columns()), true, converted.bytes());
            }
        } catch (RuntimeException ignored) {
            return Load.uncacheable();
        }
    }

    private static void putCache(CacheKey key, CacheEntry entry) {
        CacheEntry previous = CACHE.put(key, entry);
        cacheBytes += entry.bytes() - (previous == null ? 0 : previous.bytes());
        // Evicts from the least recently used end but never the last remaining entry, so a single
        // face larger than the budget still stays cached.
        while (cacheBytes > CACHE_BYTE_BUDGET && CACHE.size() > 1) {
            Iterator<CacheEntry> iterator = CACHE.values().iterator();
            cacheBytes -= iterator.next().bytes();
            iterator.remove();
        }
    }

    private static Converted convertColumns(FullDataSourceV2 source, int lowerMinY, int upperMinY) {
        DhSideSky.LowerColumn[] columns = new DhSideSky.LowerColumn[COLUMN_COUNT];
        // Byte estimate: 64 * 64 * 8 = 32768 for the column array, plus 64 and four bytes per
        // interval bound for each converted column.
        int bytes = SOURCE_WIDTH * SOURCE_WIDTH * Long.BYTES;
        for (int x = 0; x < SOURCE_WIDTH; x++) for (int z = 0; z < SOURCE_WIDTH; z++) {
            ColumnData column = convertColumn(source, x, z, lowerMinY, upperMinY);
            if (column != null) {
                columns[x * SOURCE_WIDTH + z] =
                        new DhSideSky.LowerColumn(column.mins(), column.maxs());
                bytes += 64 + 4 * (column.mins().length + column.maxs().length);
            }
        }
        return new Converted(columns, bytes);
    }

    private static ColumnData convertColumn(FullDataSourceV2 source, int x, int z,
                                            int lowerMinY, int upperMinY) {
        LongArrayList dataColumn = source.tryGetColumnAtRelPos(x, z);
        // A missing or empty column stays null in the snapshot.
        if (dataColumn == null || dataColumn.isEmpty()) return null;
        IntArrayList mins = new IntArrayList();
        IntArrayList maxs = new IntArrayList();
        // Points are read top down: the first must end at 4080, each next one must end where the
        // previous began, and the last must reach 0.
        int expectedTop = COLUMN_COUNT - 16;
        for (int i = 0; i < dataColumn.size(); i++) {
            long data = dataColumn.getLong(i);
            int bottom = FullDataPointUtil.getBottomY(data);
            int height = FullDataPointUtil.getHeight(data);
            // Any non-positive height, negative bottom or point reaching above 4080 rejects the
            // whole column.
            if (height <= 0 || bottom < 0 || bottom > COLUMN_COUNT - 16 - height) return null;
            int top = bottom + height;
            if (top != expectedTop) return null;
            expectedTop = bottom;
            // Air points still advance expectedTop, so gaps are checked, but they add no interval.
            if (source.mapping.getBlockStateWrapper(FullDataPointUtil.getId(data)).isAir()) continue;
            // Example with upperMinY = lowerMinY + 4080: a solid point with bottom 0 and height
            // 100 becomes the interval -4080 to -3980.
            int absoluteBottom = lowerMinY + bottom;
            int absoluteTop = lowerMinY + top;
            // Solid intervals relative to the upper band's minimum Y.
            mins.add(absoluteBottom - upperMinY);
            maxs.add(absoluteTop - upperMinY);
        }
        // A column that does not reach Y 0 is rejected as malformed.
        return expectedTop == 0 ? new ColumnData(mins.toIntArray(), maxs.toIntArray()) : null;
    }

    private static void collectInvalidations(Object world, int minY, List<Reload> reloads) {
        Map<Integer, Set<Watch>> bands = WATCHES_BY_BAND.get(world);
        Set<Watch> watches = bands == null ? null : bands.get(minY);
        if (watches == null) return;
        for (Watch watch : new ArrayList<>(watches)) {
            // Bumping the sequence also makes any running build of these sections reload at
            // endBuild.
            watch.sequence++;
            // No committed hash may suppress the rebuild against a changed module.
            watch.lowerStates.clear();
            requestReload(watch, reloads);
        }
    }

    private static void removeWatch(Watch watch) {
        // The two-argument remove only drops the mapping if it still points to this watch.
        WATCHES_BY_SECTION.remove(watch.section, watch);
        Map<Integer, Set<Watch>> bands = WATCHES_BY_BAND.get(watch.world);
        Set<Watch> watches = bands == null ? null : bands.get(watch.lowerMinY);
        if (watches != null) {
            watches.remove(watch);
            // Empty band sets and world maps are removed, so no map keeps a world with no watches.
            if (watches.isEmpty()) bands.remove(watch.lowerMinY);
        }
        if (bands != null && bands.isEmpty()) WATCHES_BY_BAND.remove(watch.world);
    }

    private static void reload(List<Reload> reloads) {
        DhSlabStats.sideSkyReloads(reloads.size());
        DhNeighbourReloads.ownOnly(() -> {
            // Each reload calls the upper module's reloader with the watch position, inside
            // DhNeighbourReloads.ownOnly.
            for (Reload reload : reloads) reload.upper().reloader.accept(reload.pos());
        });
    }

    private static void commitLowerStates(Build build, List<Reload> reloads) {
        ModuleState lower = null;
        for (CapturedSource captured : build.snapshots.values()) {
            Snapshot snapshot = captured.snapshot();
            // The lower module was missing at capture; with no state, the next update at this
            // position always reloads.
            if (snapshot == null) {
                build.watch.lowerStates.remove(captured.pos());
                continue;
            }
            final int[] cells;
            final int[] depths;
            if (build.unattributedDependence) {
                cells = null;  // depth-all sentinel, see Build
                depths = null;
            } else {
                Int2IntOpenHashMap cellDepths = build.lowerCellDepths.get(captured.pos());
                // A captured but unconsulted source commits empty cells, whose hash ignores the
                // columns.
                if (cellDepths == null || cellDepths.isEmpty()) {
                    cells = NO_CELLS;
                    depths = NO_CELLS;
                } else {
                    cells = cellDepths.keySet().toIntArray();
                    // Sorted so deepens can binary-search later commits against it.
                    Arrays.sort(cells);
                    depths = new int[cells.length];
                    for (int i = 0; i < cells.length; i++)
                        depths[i] = cellDepths.get(cells[i]);
                }
            }
            long hash = hashConsulted(snapshot.columns(), cells, depths);
            LowerState state = build.watch.lowerStates.get(captured.pos());
            // First commit for this position: the build's own snapshot is the baseline.
            if (state == null) {
                build.watch.lowerStates.put(captured.pos(),
                        new LowerState(cells, depths, hash));
                continue;
            }
            // If this build read more than the committed state covered, an update during the build
            // was compared against the narrower state and may have been skipped, so the build's
            // snapshot is checked against the current cached face.
            if (deepens(cells, depths, state)) {
                if (lower == null) lower = moduleAt(build.world, build.lowerMinY);
                CacheEntry current = lower == null
                        ? null : CACHE.get(new CacheKey(lower, captured.pos()));
                // Uncached current depth is not equivalence evidence, so reload.
                if (current == null) {
                    // The committed state is left as it was.
                    requestReload(build.watch, reloads);
                    continue;
                }
                // A cached absent source: the position no longer has data, so the state is
                // dropped.
                if (current.snapshot() == null) {
                    build.watch.lowerStates.remove(captured.pos());
                    requestReload(build.watch, reloads);
                    continue;
                }
                long currentHash =
                        hashConsulted(current.snapshot().columns(), cells, depths);
                // A differing hash means the newly consulted runs have changed since the build
                // read them.
                if (currentHash != hash) requestReload(build.watch, reloads);
                // Commits the current face's hash, so the next update is compared against what is
                // cached now.
                hash = currentHash;
            }
            // Otherwise the new, possibly narrower, read set replaces the old one.
            state.cells = cells;
            state.depths = depths;
            state.hash = hash;
        }
    }

    /**
     * Whether {@code cells} consult anything {@code state} did not - any
     * shallower depth, or any cell the committed build never read.
     */
    private static boolean deepens(int[] cells, int[] depths, LowerState state) {
        // A depth-all build deepens anything that was not already depth-all.
        if (cells == null) return state.cells != null;
        if (state.cells == null) return false;  // already depth-all
        for (int i = 0; i < cells.length; i++) {
            int committed = Arrays.binarySearch(state.cells, cells[i]);
            // binarySearch needs state.cells sorted, which commitLowerStates ensures. Example:
            // with cell 7 committed at depth -100, a new read of cell 7 at -200 deepens, and so
            // does any read of a cell missing from the committed cells.
            if (committed < 0 || depths[i] < state.depths[committed]) return true;
        }
        return false;
    }

    /**
     * Hash over the consulted per-column depths and the runs above them.
     * {@code cells == null} means depth-all: every column is hashed.
     */
    private static long hashConsulted(DhSideSky.LowerColumn[] columns, int[] cells, int[] depths) {
        // Depth-all cuts at MIN_VALUE, so every run of every column counts.
        if (cells == null) return hashDependence(columns, Integer.MIN_VALUE);
        long hash = HASH_OFFSET;
        for (int i = 0; i < cells.length; i++) {
            // Mixing in the cell index and the depth ties the hash to which columns were read and
            // how deep, not just to their contents.
            hash = (hash ^ cells[i]) * HASH_PRIME;
            hash = (hash ^ depths[i]) * HASH_PRIME;
            hash = (hash ^ hashColumnAbove(columns[cells[i]], depths[i])) * HASH_PRIME;
        }
        return hash;
    }

    /** Hash of the runs whose top lies above {@code cut}. */
    private static long hashColumnAbove(DhSideSky.LowerColumn column, int cut) {
        // A fixed value keeps a missing column distinct from a column with no runs above the cut.
        if (column == null) return 6180598255448514352L;
        int[] mins = column.rawMins();
        int[] maxs = column.rawMaxs();
        long hash = -1875427635810108046L;
        for (int i = 0; i < maxs.length; i++)
            if (maxs[i] > cut) {
                hash = (hash ^ mins[i]) * HASH_PRIME;
                hash = (hash ^ maxs[i]) * HASH_PRIME;
            }
        return hash;
    }

    /**
     * Hash of every column's runs above {@code cut}; {@code Integer.MAX_VALUE}
     * yields the offset alone.
     */
    private static long hashDependence(DhSideSky.LowerColumn[] columns, int cut) {
        long hash = HASH_OFFSET;
        if (cut == Integer.MAX_VALUE) return hash;
        for (DhSideSky.LowerColumn column : columns) {
            // Missing columns still mix in a constant, so a column appearing or vanishing changes
            // the hash.
            if (column == null) { hash = (hash ^ 0x9e3779b97f4a7c15L) * HASH_PRIME; continue; }
            int[] mins = column.rawMins();
            int[] maxs = column.rawMaxs();
            long columnHash = hash;
            for (int i = 0; i < maxs.length; i++)
                if (maxs[i] > cut) {
                    columnHash = (columnHash ^ mins[i]) * HASH_PRIME;
                    columnHash = (columnHash ^ maxs[i]) * HASH_PRIME;
                }
            // Each column is closed with a constant, marking the boundary between consecutive
            // columns' runs.
            hash = (columnHash ^ 0x2e0bb864e9b45e57L) * HASH_PRIME;
        }
        return hash;
    }

    private static void requestReload(Watch watch, List<Reload> reloads) {
        // No upper module means there is nothing to reload; a queued reload covers further
        // requests until the section is rebuilt.
        if (watch.upper == null || watch.reloadQueued) return;
        long now = reloadClock.getAsLong();
        long cooldown = reloadCooldownNanos;
        /*
         * While parent updates are paused, keep the reload as due and probe
         * again later without growing a queue.
         */
        if (DhBackgroundHandOver.parentUpdatesPaused()) {
            watch.reloadDue = true;
            // Resetting lastReloadNanos restarts the cooldown from the pause.
            watch.lastReloadNanos = now;
            if (!watch.reloadScheduled) {
                watch.reloadScheduled = true;
                long epoch = stateEpoch;
                reloadScheduler.schedule(() -> flushDueReload(watch, epoch),
                        Math.max(cooldown, TimeUnit.MILLISECONDS.toNanos(50L)));
            }
            return;
        }

        long elapsed = now - watch.lastReloadNanos;
        // Reloads now when coalescing is off, the clock went backwards, or the cooldown has
        // passed.
        if (cooldown <= 0L || elapsed < 0L || elapsed >= cooldown) {
            watch.reloadQueued = true;
            watch.reloadDue = false;
            watch.lastReloadNanos = now;
            reloads.add(new Reload(watch.upper, watch.pos));
            return;
        }
        watch.reloadDue = true;
        if (!watch.reloadScheduled) {
            watch.reloadScheduled = true;
            long epoch = stateEpoch;
            // Example: with a 500 ms cooldown, a last reload at 1000 ms and a request at 1200 ms,
            // elapsed is 200, so the flush runs in 300 ms; further requests before then only set
            // reloadDue.
            reloadScheduler.schedule(() -> flushDueReload(watch, epoch),
                    watch.lastReloadNanos + cooldown - now);
        }
    }

    private static void flushDueReload(Watch watch, long epoch) {
        List<Reload> reloads = new ArrayList<>(1);
        synchronized (LOCK) {
            // A reset since scheduling invalidates this flush and leaves the watch untouched.
            if (epoch != stateEpoch) return;
            watch.reloadScheduled = false;
            // A closed or replaced watch drops its due reload.
            if (!watch.reloadDue || WATCHES_BY_SECTION.get(watch.section) != watch) {
                watch.reloadDue = false;
                return;
            }
            // Still paused: the reload stays due and is probed again later.
            if (DhBackgroundHandOver.parentUpdatesPaused()) {
                watch.reloadScheduled = true;
                reloadScheduler.schedule(() -> flushDueReload(watch, epoch),
                        Math.max(reloadCooldownNanos, TimeUnit.MILLISECONDS.toNanos(50L)));
                return;
            }
            watch.reloadDue = false;
            // A reload queued since scheduling already covers this one.
            if (!watch.reloadQueued && watch.upper != null) {
                watch.reloadQueued = true;
                watch.lastReloadNanos = reloadClock.getAsLong();
                reloads.add(new Reload(watch.upper, watch.pos));
            }
        }
        reload(reloads);
    }
}
