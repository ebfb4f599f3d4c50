/*
 * Distant Horizons' world generator for one slab of a cubic level: the slab is the DH level
 * wrapper's window [bandMinY, bandMaxYExclusive). DH queues chunk requests; each server tick
 * DhLodBridge passes the cross-slab priorities in, and tick starts up to a burst of the queued
 * chunks nearest the players on the background worldgen pool. A chunk's columns are the terrain
 * of the level's generator clipped to the slab. The static rules decide which slab gives way.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import dev.mc3.Mc3;
import dev.mc3.WorldgenExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class DhLodGenerator implements IDhApiWorldGenerator {
	/** Whether a slab whose players keep moving stays in the background rather than bursting. */
	static final boolean FULL_WHEN_IDLE = true;
	/** Vertical gap to the players, in blocks, from which a slab counts as background work. */
	static final long BACKGROUND = 1024;
	/** Chunks the nearest slab may start in one tick. */
	static final int NEAR_BURST_SECTIONS = 8;
	/** Ticks after work or movement during which a slab counts as busy or moving. */
	static final int RECENT_TICKS = 40;

	private static final int POOL_SIZE = WorldgenExecutors.backgroundPoolSize(Runtime.getRuntime().availableProcessors());
	private static final ExecutorService POOL = WorldgenExecutors.fixedExecutor("mc3-dh-lod-",
			WorldgenExecutors.BACKGROUND_PRIORITY, POOL_SIZE);

	private record Request(int chunkX, int chunkZ, Consumer<Chunk> consumer, CompletableFuture<Void> done, long queuedNanos) {}

	private final ServerLevel level;
	private final int bandMinY;
	private final Map<Long, Request> queued = new ConcurrentHashMap<>();
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicLong completed = new AtomicLong();
	private volatile boolean closed;
	private int lastWorkTick = Integer.MIN_VALUE / 2;
	private int lastMoveTick = Integer.MIN_VALUE / 2;
	private long lastPlayerCubes;
	/** Fill-probe timings of this slab, and the column totals its line averages. */
	private final DhFillProbe.Section probe = new DhFillProbe.Section();
	private final AtomicLong columnBusyNanos = new AtomicLong();
	private final AtomicLong columns = new AtomicLong();
	private long lastProbeTick = Long.MIN_VALUE;

	public DhLodGenerator(ServerLevel level, IDhApiLevelWrapper wrapper) {
		this.level = level;
		this.bandMinY = wrapper.getMinHeight();
	}

	@Override
	public CompletableFuture<Void> generateChunks(int chunkPosX, int chunkPosZ, Consumer<Chunk> resultConsumer) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		if (closed) done.cancel(false);
		else queued.put(key(chunkPosX, chunkPosZ), new Request(chunkPosX, chunkPosZ, resultConsumer, done, System.nanoTime()));
		return done;
	}

	/** Starts up to burst queued chunks, nearest first, unless a nearer slab is busy or another slab's work is nearer. */
	void tick(MinecraftServer server, long otherNearest, boolean nearerSlabBusy, int burst, int startingSlabCount) {
		long playerCubes = 0;
		for (ServerPlayer player : level.players())
			playerCubes = playerCubes * 31 + (((long) player.getX()) >> 4) * 961 + (((long) player.getY()) >> 4) * 31 + (((long) player.getZ()) >> 4);
		if (playerCubes != lastPlayerCubes) lastMoveTick = server.getTickCount();
		lastPlayerCubes = playerCubes;
		if (DhFillProbe.ENABLED && DhLodStatus.due(lastProbeTick, server.getTickCount(), DhFillProbe.LOG_INTERVAL_TICKS)) {
			lastProbeTick = server.getTickCount();
			Mc3.LOGGER.info(probe.line(slabIndex(), columnBusyNanos.get(), columns.get()));
		}
		if (closed || queued.isEmpty()) return;
		if (DhFillProbe.ENABLED) probe.startTick(nearerSlabBusy, burst > 1);
		if (nearerSlabBusy) return;
		// While other slabs are still starting, the burst is shared between them.
		int allowance = nearestQueuedDistance() > otherNearest ? 1 : Math.max(1, burst / Math.max(1, startingSlabCount));
		List<Request> next = new ArrayList<>(queued.values());
		next.sort(Comparator.comparingLong(request -> distanceToPlayers(request.chunkX(), request.chunkZ())));
		for (Request request : next.subList(0, Math.min(allowance, next.size()))) {
			if (queued.remove(key(request.chunkX(), request.chunkZ())) == null) continue;
			lastWorkTick = server.getTickCount();
			running.incrementAndGet();
			long started = System.nanoTime();
			if (DhFillProbe.ENABLED) probe.queueWait.addAndGet(started - request.queuedNanos());
			// The chunk's columns run as jobs on the pool, at most POOL_SIZE at once; a close stops
			// new ones, and the first failure fails the request.
			List<List<Span>> columns = new ArrayList<>(Collections.nCopies(256, List.of()));
			new DhColumnPump(256, POOL_SIZE,
					i -> CompletableFuture.runAsync(() -> columns.set(i, column(request.chunkX() * 16 + i % 16, request.chunkZ() * 16 + i / 16)), POOL),
					() -> closed, failure -> {
						try {
							if (failure != null) {
								request.done().completeExceptionally(failure);
								return;
							}
							long generated = System.nanoTime();
							if (!closed) request.consumer().accept(new Chunk(request.chunkX(), request.chunkZ(), columns));
							if (DhFillProbe.ENABLED) {
								probe.generateWall.addAndGet(generated - started);
								probe.deliver.addAndGet(System.nanoTime() - generated);
								probe.finished.incrementAndGet();
							}
							completed.incrementAndGet();
							request.done().complete(null);
						} finally {
							running.decrementAndGet();
						}
					}).pump();
		}
	}

	/** One column, x then z within the chunk: the generator's terrain clipped to this slab. */
	private List<Span> column(int x, int z) {
		long started = System.nanoTime();
		try {
			return clippedColumn(x, z);
		} finally {
			columnBusyNanos.addAndGet(System.nanoTime() - started);
			columns.incrementAndGet();
		}
	}

	private List<Span> clippedColumn(int x, int z) {
		int top = Math.min(level.getChunkSource().getGenerator().getBaseHeight(x, z), bandMaxYExclusive());
		return top > bandMinY ? List.of(new Span(bandMinY, top, "stone")) : List.of();
	}

	private static long key(int chunkX, int chunkZ) {
		return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
	}

	@Override
	public void close() {
		closed = true;
		queued.values().forEach(request -> request.done().cancel(false));
		queued.clear();
	}

	private long distanceToPlayers(int chunkX, int chunkZ) {
		long nearest = Long.MAX_VALUE;
		for (ServerPlayer player : level.players())
			nearest = Math.min(nearest, Math.max(Math.abs(chunkX * 16L + 8 - (long) player.getX()), Math.abs(chunkZ * 16L + 8 - (long) player.getZ())));
		return nearest;
	}

	/** Horizontal distance in blocks from the players to the nearest queued chunk; MAX_VALUE with none. */
	long nearestQueuedDistance() {
		long nearest = Long.MAX_VALUE;
		for (Request request : queued.values())
			nearest = Math.min(nearest, distanceToPlayers(request.chunkX(), request.chunkZ()));
		return nearest;
	}

	/** Blocks between the nearest player and this slab; 0 inside it, MAX_VALUE with no players. */
	long verticalGapToPlayers() {
		long gap = Long.MAX_VALUE;
		for (ServerPlayer player : level.players()) {
			long y = (long) Math.floor(player.getY());
			gap = Math.min(gap, y < bandMinY ? bandMinY - y : y >= bandMaxYExclusive() ? y - bandMaxYExclusive() + 1 : 0);
		}
		return gap;
	}

	/** Blocks by which this slab's top lies below the lowest player; 0 when not below any. */
	long blocksBelowPlayers() {
		long below = Long.MAX_VALUE;
		for (ServerPlayer player : level.players())
			below = Math.min(below, Math.max(0, (long) Math.floor(player.getY()) - bandMaxYExclusive() + 1));
		return below == Long.MAX_VALUE ? 0 : below;
	}

	boolean busyRecently(int tick) { return running.get() > 0 || tick - lastWorkTick <= RECENT_TICKS; }

	boolean playerMovedRecently(int tick) { return tick - lastMoveTick <= RECENT_TICKS; }

	boolean sameLevel(DhLodGenerator other) { return other.level == level; }

	int slabIndex() { return Math.floorDiv(bandMinY - DistantHorizonsCompat.windowMinY(), DistantHorizonsCompat.WINDOW_HEIGHT); }

	int bandMinY() { return bandMinY; }

	int bandMaxYExclusive() { return DistantHorizonsCompat.windowMaxY(bandMinY); }

	int queuedSections() { return queued.size(); }

	int runningSections() { return running.get(); }

	long completedSections() { return completed.get(); }

	/** With full-when-idle, a slab whose players moved recently stays in the background. */
	static boolean movementKeepsBackground(boolean fullWhenIdle, boolean moved) {
		return fullWhenIdle && moved;
	}

	/**
	 * Whether a slab gives way to another busy slab: when the other is nearer the players, or at
	 * an equal gap when this slab lies below them, or when this slab is background work beside a
	 * busy foreground slab and full-when-idle holds.
	 */
	static boolean yields(int slabIndex, long blocksBelow, long gap, long otherGap, boolean otherBusy, long background,
			boolean fullWhenIdle) {
		return otherBusy && (otherGap < gap || otherGap == gap && blocksBelow > 0
				|| fullWhenIdle && gap >= background && otherGap < background);
	}

	/** A slab at least background blocks from its players is background work when another slab is nearer. */
	static boolean inBackground(int slabIndex, long blocksBelow, long gap, long[] otherGaps, long background) {
		if (gap < background) return false;
		for (long other : otherGaps)
			if (other < gap) return true;
		return false;
	}

	/** A yielding slab's queued work no longer competes: its distance counts as none. */
	static long gateDistance(boolean yields, long nearestQueued) {
		return yields ? Long.MAX_VALUE : nearestQueued;
	}

	/** The slab nearest the players bursts nearBurst chunks shared over the starting slabs; others start one. */
	static int burstSections(int slabIndex, long ownGap, long leastOtherGap, int nearBurst, int startingSlabCount) {
		return ownGap <= leastOtherGap ? Math.max(1, nearBurst / Math.max(1, startingSlabCount)) : 1;
	}

	/** Slabs of a level that are still in the foreground (closer than BACKGROUND to their players). */
	static int startingSlabs(int[] slabs, long[] gaps) {
		int starting = 0;
		for (long gap : gaps)
			if (gap < BACKGROUND) starting++;
		return starting;
	}
}
