/*
 * Distant Horizons' world generator for one slab of a cubic level: the slab is the DH level
 * wrapper's window [bandMinY, bandMaxYExclusive). DH queues chunk requests; each server tick
 * DhLodBridge passes the cross-slab priorities in, and tick starts up to a burst of the queued
 * chunks nearest the players as column jobs. A chunk's columns are the cubes of the mod's far-LOD
 * generation clipped to the slab, converted on the background worldgen pool. The static rules decide which slab gives way.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import dev.mc3.Mc3;
import dev.mc3.WorldgenExecutors;
import dev.mc3.server.FarLodColumns;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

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
		// Requests come a chunk at a time, detail 0.
		if (DhFillProbe.ENABLED) DhFillProbe.submit(0);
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
		List<Request> starting = new ArrayList<>();
		for (Request request : next.subList(0, Math.min(allowance, next.size()))) {
			if (queued.remove(key(request.chunkX(), request.chunkZ())) != null) starting.add(request);
		}
		if (DhFillProbe.ENABLED) DhFillProbe.retrievalPass(queued.size(), starting.size());
		if (starting.isEmpty()) return;
		lastWorkTick = server.getTickCount();
		running.addAndGet(starting.size());
		// The chunks' far columns run as column jobs, at most POOL_SIZE in flight. A close or the
		// first failure stops the rest: they go back to the queue, or are cancelled once closed.
		boolean[] begun = new boolean[starting.size()];
		new DhColumnPump(starting.size(), POOL_SIZE, i -> {
			begun[i] = true;
			return generate(starting.get(i));
		}, () -> closed, failure -> {
			for (int i = 0; i < begun.length; i++) {
				if (begun[i]) continue;
				Request request = starting.get(i);
				running.decrementAndGet();
				if (closed) request.done().cancel(false);
				else queued.put(key(request.chunkX(), request.chunkZ()), request);
			}
		}).pump();
	}

	/** Generates the chunk's far column clipped to this slab and hands it to DH. */
	private CompletableFuture<Void> generate(Request request) {
		long started = System.nanoTime();
		if (DhFillProbe.ENABLED) probe.queueWait.addAndGet(started - request.queuedNanos());
		return FarLodColumns.cubes(level, request.chunkX(), request.chunkZ(), Math.floorDiv(bandMinY, 16),
						Math.floorDiv(bandMaxYExclusive() - 1, 16), () -> closed)
				.thenAcceptAsync(cubes -> {
					long generated = System.nanoTime();
					Chunk chunk = chunk(request, cubes);
					if (!closed) request.consumer().accept(chunk);
					if (DhFillProbe.ENABLED) {
						probe.generateWall.addAndGet(generated - started);
						probe.deliver.addAndGet(System.nanoTime() - generated);
						probe.finished.incrementAndGet();
					}
					completed.incrementAndGet();
				}, POOL)
				.whenComplete((ignored, failure) -> {
					running.decrementAndGet();
					if (DhFillProbe.ENABLED) {
						// A refused far column is the pool refusing the work; anything else generated.
						boolean refused = failure != null && (failure instanceof RejectedExecutionException
								|| failure.getCause() instanceof RejectedExecutionException);
						DhFillProbe.poolAccepts(!refused);
						if (failure == null) DhFillProbe.worldGenDone("GENERATED");
					}
					if (failure != null) request.done().completeExceptionally(failure);
					else request.done().complete(null);
				});
	}

	/** The chunk's 256 block columns (x, then z) as bottom-up runs of one block within this slab. */
	private Chunk chunk(Request request, List<LayeredChunkGenerator.GeneratedFullCube> cubes) {
		List<LayeredChunkGenerator.GeneratedFullCube> sorted = new ArrayList<>(cubes);
		sorted.sort(Comparator.comparingInt(cube -> cube.position().y()));
		List<List<Span>> chunkColumns = new ArrayList<>(256);
		for (int z = 0; z < 16; z++)
			for (int x = 0; x < 16; x++) {
				long started = System.nanoTime();
				List<Span> spans = new ArrayList<>();
				for (LayeredChunkGenerator.GeneratedFullCube cube : sorted)
					for (int y = 0; y < 16; y++) {
						int worldY = cube.position().y() * 16 + y;
						BlockState state = cube.section().getBlockState(x, y, z);
						if (state.isAir() || worldY < bandMinY || worldY >= bandMaxYExclusive()) continue;
						Span last = spans.isEmpty() ? null : spans.getLast();
						if (last != null && last.topY() == worldY && last.blockState().equals(state))
							spans.set(spans.size() - 1, new Span(last.bottomY(), worldY + 1, state));
						else spans.add(new Span(worldY, worldY + 1, state));
					}
				chunkColumns.add(spans);
				columnBusyNanos.addAndGet(System.nanoTime() - started);
				columns.incrementAndGet();
			}
		return new Chunk(request.chunkX(), request.chunkZ(), chunkColumns);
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

	ServerLevel level() { return level; }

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
