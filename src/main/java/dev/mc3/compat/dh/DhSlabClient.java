/*
 * Each client tick selects height slabs around the camera, loads a Distant Horizons client and
 * server level pair for each newly wanted slab on one daemon loader thread, and publishes the
 * slabs that are ACTIVE and have a loaded level to DhSlabRegistry. An entry moves from LOADING to
 * ACTIVE, then COOLING, then UNLOADING, or from LOADING to FAILED. Loader tasks hand failed and
 * unloaded entries back through FINISHED, and the tick drains that queue before it builds its
 * selection. Losing the level, player, singleplayer server, windowing or the rendering toggle
 * drops all bookkeeping. A change of client level queues unloads.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.Mc3;
import dev.mc3.client.DhDebugLines;
import dev.mc3.server.FarLodColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-side ownership of the height slabs: loads one DH client+server level pair per slab
 * selected around the camera and publishes the active ones to DhSlabRegistry. A slab that is no
 * longer wanted stays loaded for a cool-down before it is unloaded.
 *
 * <p>Lifecycle actions run single-threaded on the loader executor, so a level is never unloaded
 * while it is still loading.
 */
public final class DhSlabClient
{
	/**
	 * UNLOADING and FAILED entries stay in ENTRIES until drained from FINISHED, and while they are
	 * there their slab cannot be loaded again.
	 */
	private enum State { LOADING, ACTIVE, COOLING, UNLOADING, FAILED }

	/**
	 * The loader thread writes state and level and the tick reads them, which is why those two
	 * fields are volatile.
	 */
	private static final class Entry
	{
		final int slab;
		final Mc3SlabServerLevelWrapper server;
		final Mc3SlabClientLevelWrapper client;
		volatile State state = State.LOADING;
		/** DH level, set on the loader thread once it has loaded. */
		volatile DhClientServerLevel level;
		/** Cool-down deadline, nanoTime. */
		long coolDeadline;

		Entry(int slab, Mc3SlabServerLevelWrapper server, Mc3SlabClientLevelWrapper client)
		{
			this.slab = slab;
			this.server = server;
			this.client = client;
		}
	}

	/** Keep a slab loaded for this long once it is no longer wanted. */
	private static final long COOL_DOWN_NANOS = 30_000_000_000L;
	/** Retry a failed slab load after this long. */
	private static final long FAILURE_RETRY_NANOS = 30_000_000_000L;

	/**
	 * Keyed by slab index and changed only by the tick and event callbacks; loader tasks reach it
	 * only through FINISHED.
	 */
	private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
	/**
	 * The nanoTime before which a failed slab is not loaded again.
	 */
	private static final Map<Integer, Long> RETRY_AFTER = new HashMap<>();
	private static final ConcurrentLinkedQueue<Entry> FINISHED = new ConcurrentLinkedQueue<>();
	private static ExecutorService loader;
	private static DhClientServerWorld world;
	/**
	 * The client level the current entries belong to.
	 */
	private static ClientLevel levelKey;
	private static long lastDebugOverlayNanos;

	private DhSlabClient()
	{
	}

	/**
	 * Stopping shuts the loader down; executor() builds a new one if it is needed later.
	 */
	public static void init()
	{
		ClientTickEvents.END_CLIENT_TICK.register(DhSlabClient::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> dropAll());
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			dropAll();
			if (loader != null) loader.shutdownNow();
		});
	}

	/**
	 * nanoTime of the last periodic debug log, which is written at most once every 10 s.
	 */
	private static long lastDebug;

	/**
	 * The try/finally records the tick time even when tick0 throws.
	 */
	private static void tick(Minecraft minecraft)
	{
		long started = DhSlabStats.ENABLED ? System.nanoTime() : 0L;
		try
		{
			tick0(minecraft);
		}
		finally
		{
			if (DhSlabStats.ENABLED) DhSlabStats.time(DhSlabStats.T_TICK, started);
		}
	}

	private static void tick0(Minecraft minecraft)
	{
		ClientLevel mcLevel = minecraft.level;
		// A singleplayer server is required because each slab wraps the ServerLevel of the current
		// dimension.
		if (mcLevel == null || minecraft.player == null || minecraft.getSingleplayerServer() == null
			|| !DistantHorizonsCompat.windowed(mcLevel) || !Config.Client.quickEnableRendering.get())
		{
			dropAll();
			return;
		}
		AbstractDhWorld absWorld = SharedApi.getAbstractDhWorld();
		if (!(absWorld instanceof DhClientServerWorld dhWorld))
		{
			dropAll();
			return;
		}
		// For a new DH world only the bookkeeping is dropped; no unload goes through the new
		// world.
		if (dhWorld != world)
		{
			dropAll();
			world = dhWorld;
		}
		// The DH world is the same but the client level changed, so existing slabs are unloaded
		// through the executor.
		if (mcLevel != levelKey)
		{
			if (levelKey != null) unloadAll();
			levelKey = mcLevel;
		}

		ServerLevel serverLevel = minecraft.getSingleplayerServer().getLevel(mcLevel.dimension());
		IClientLevelWrapper baseClient = ClientLevelWrapper.getWrapper(mcLevel);
		// Returns without dropping anything, so the entries survive and the next tick tries again.
		if (serverLevel == null || baseClient == null || baseClient.getDhLevel() == null) return;

		// Draining first removes failed and unloaded entries before loaded is built, which lets
		// those slabs be selected and started again this tick.
		drainFinished();
		long now = System.nanoTime();
		double cameraY = minecraft.gameRenderer.mainCamera().position().y;
		int base = DistantHorizonsCompat.windowMinY();
		// The render distance in chunks becomes blocks, for example 64 chunks gives 1024.0.
		double radiusBlocks = Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.get() * 16.0;

		Set<Integer> loaded = new HashSet<>();
		for (Entry entry : ENTRIES.values())
		{
			// LOADING, ACTIVE and COOLING slabs all count as loaded for the selection.
			if (entry.state != State.UNLOADING && entry.state != State.FAILED) loaded.add(entry.slab);
		}
		List<Integer> wanted = DhSlabMath.select(cameraY, base, radiusBlocks,
			FarLodColumns.contentCubeRanges(serverLevel), loaded);

		for (int slab : wanted)
		{
			Entry entry = ENTRIES.get(slab);
			if (entry == null)
			{
				Long retryAfter = RETRY_AFTER.get(slab);
				// Skips the slab while its retry deadline still lies in the future.
				if (retryAfter != null && now - retryAfter < 0L) continue;
				startLoad(slab, base, mcLevel, serverLevel, dhWorld, minecraft);
			}
			else if (entry.state == State.COOLING)
			{
				// Wanted again before the cool-down ran out.
				entry.state = State.ACTIVE;
			}
		}

		List<DhSlabRegistry.ActiveSlab> active = new ArrayList<>();
		for (Entry entry : new ArrayList<>(ENTRIES.values()))
		{
			// A wanted LOADING entry stays LOADING. If that entry turns ACTIVE after it stops
			// being wanted, the next tick moves it to COOLING, and 30 s later it goes to
			// UNLOADING.
			if (entry.state == State.ACTIVE && !wanted.contains(entry.slab))
			{
				entry.state = State.COOLING;
				entry.coolDeadline = now + COOL_DOWN_NANOS;
			}
			else if (entry.state == State.COOLING && now - entry.coolDeadline >= 0L)
			{
				entry.state = State.UNLOADING;
				submitUnload(entry, dhWorld);
			}
			// An entry that moved to COOLING during this pass is already left out of the list.
			if (entry.state == State.ACTIVE && entry.level != null)
			{
				active.add(new DhSlabRegistry.ActiveSlab(entry.slab, entry.server.getMinHeight(),
					entry.server, entry.client, entry.level));
			}
		}
		DhSlabRegistry.publish(active, cameraY);
		refreshDebugLines(baseClient.getDhLevel(), serverLevel, active, wanted, base);

		// With stats on and about 10 s elapsed, this logs and resets the timer and loader
		// counters.
		if (DhSlabStats.ENABLED && now - lastDebug >= 10_000_000_000L)
		{
			lastDebug = now;
			debugLog(baseClient.getDhLevel(), active, cameraY);
		}
	}

	/** Quadtree statistics of a level, formatted for the debug log. */
	private static String quadtree(Object level)
	{
		QuadtreeStats stats = quadtreeStats(level);
		return "enabledSections=" + stats.enabledSections
			+ " withBuffers=" + stats.withBuffers
			+ " uploadedNonEmpty=" + stats.uploadedNonEmpty
			+ " filledShown=" + stats.filledShown;
	}

	/** Enabled render sections, those with buffers, those with uploaded non-empty buffers, and
	 *  how many of the enabled sections are ancestor fills. */
	private record QuadtreeStats(int enabledSections, int withBuffers, int uploadedNonEmpty, int filledShown) {}

	/**
	 * Returns all zeros for anything that is not a DhClientServerLevel with a render buffer
	 * handler.
	 */
	private static QuadtreeStats quadtreeStats(Object level)
	{
		if (!(level instanceof DhClientServerLevel clientServerLevel) || clientServerLevel.getRenderBufferHandler() == null)
		{
			return new QuadtreeStats(0, 0, 0, 0);
		}
		ArrayList<LodRenderSection> sections = new ArrayList<>();
		clientServerLevel.getRenderBufferHandler().lodQuadTree.populateListWithEnabledRenderSections(sections);
		int withBuffers = 0;
		int nonEmpty = 0;
		int filled = 0;
		for (LodRenderSection section : sections)
		{
			// Fills are counted before the buffer check, so a fill without buffers still adds to
			// filledShown.
			if (section instanceof DhAncestorFill.Filled added && added.mc3$filled()) filled++;
			LodBufferContainer buffers = section == null ? null : section.renderBufferContainer;
			if (buffers == null) continue;
			withBuffers++;
			if (buffers.buffersUploaded && buffers.hasNonNullVbos() && buffers.vboBufferCount() != 0) nonEmpty++;
		}
		return new QuadtreeStats(sections.size(), withBuffers, nonEmpty, filled);
	}

	/**
	 * Refreshes at most once every 250 ms. The slabs shown are slab 0, every slab with a generator
	 * snapshot of the client's level, every wanted slab and every active slab.
	 */
	private static void refreshDebugLines(Object baseLevel, ServerLevel serverLevel, List<DhSlabRegistry.ActiveSlab> active, List<Integer> wanted, int base)
	{
		long now = System.nanoTime();
		if (now - lastDebugOverlayNanos < 250_000_000L) return;
		lastDebugOverlayNanos = now;

		Map<Integer, DhLodBridge.GeneratorSnapshot> generators = new HashMap<>();
		for (DhLodBridge.GeneratorSnapshot snapshot : DhLodBridge.debugSnapshots())
		{
			// Only the current level's generators; other levels have slabs of the same numbers.
			if (snapshot.level() == serverLevel) generators.put(snapshot.slab(), snapshot);
		}
		Map<Integer, DhSlabRegistry.ActiveSlab> activeBySlab = new HashMap<>();
		for (DhSlabRegistry.ActiveSlab slab : active) activeBySlab.put(slab.slab(), slab);

		Set<Integer> slabs = new HashSet<>(generators.keySet());
		slabs.add(0);
		slabs.addAll(wanted);
		for (DhSlabRegistry.ActiveSlab slab : active) slabs.add(slab.slab());

		List<String> lines = new ArrayList<>();
		slabs.stream().sorted().forEach(slab -> {
			DhLodBridge.GeneratorSnapshot generator = generators.get(slab);
			// Uses the generator's Y range when a snapshot exists and the computed slab range
			// otherwise.
			int minY = generator == null ? DhSlabMath.minY(slab, base) : generator.minY();
			int maxY = generator == null ? DhSlabMath.maxYExclusive(slab, base) : generator.maxYExclusive();
			DhSlabRegistry.ActiveSlab activeSlab = activeBySlab.get(slab);
			// Slab 0 reads the base DH level and always reports as loaded and enabled; an inactive
			// slab shows zero uploads.
			QuadtreeStats render = slab == 0 ? quadtreeStats(baseLevel) : activeSlab == null ? new QuadtreeStats(0, 0, 0, 0) : quadtreeStats(activeSlab.level());
			boolean loaded = slab == 0 || activeSlab != null;
			boolean enabled = slab == 0 || wanted.contains(slab);
			long done = generator == null ? 0L : generator.done();
			int queued = generator == null ? 0 : generator.queued() + generator.running();
			int uploaded = render.uploadedNonEmpty;
			lines.add(DhSlabStats.formatDebugLine(slab, minY, maxY, enabled, loaded, done, queued, uploaded));
		});
		DhDebugLines.set(lines);
	}

	private static void debugLog(Object baseLevel, List<DhSlabRegistry.ActiveSlab> active, double cameraY)
	{
		Mc3.LOGGER.info("DHSLAB times {}", DhSlabStats.timesAndReset());
		Mc3.LOGGER.info("DHSLAB loader {}", DhSlabStats.loaderAndReset());
		Mc3.LOGGER.info("DHSLAB client camY={} slab=0 {} {}", cameraY, quadtree(baseLevel), DhSlabStats.render(0));
		for (DhSlabRegistry.ActiveSlab slab : active)
		{
			Mc3.LOGGER.info("DHSLAB client slab={} {} {}", slab.slab(), quadtree(slab.level()), DhSlabStats.render(slab.slab()));
		}
	}

	private static void startLoad(int slab, int base, ClientLevel clientLevel, ServerLevel serverLevel,
		DhClientServerWorld dhWorld, Minecraft minecraft)
	{
		// The player is looked up on the tick thread. When it is absent, the level loads without
		// an added player.
		ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
		Mc3SlabServerLevelWrapper server = new Mc3SlabServerLevelWrapper(serverLevel, slab, DhSlabMath.minY(slab, base));
		Mc3SlabClientLevelWrapper client = new Mc3SlabClientLevelWrapper(clientLevel, server);
		server.setClientWrapper(client);
		Entry entry = new Entry(slab, server, client);
		// The entry is registered as LOADING before the task is queued, so later ticks find it and
		// do not start a second load.
		ENTRIES.put(slab, entry);

		ServerPlayerWrapper playerWrapper = player == null ? null : ServerPlayerWrapper.getWrapper(player);
		executor().execute(() -> {
			try
			{
				DhClientServerLevel loadedLevel = dhWorld.getOrLoadLevel(server);
				if (loadedLevel == null) throw new IllegalStateException("Distant Horizons did not load the slab level");
				if (playerWrapper != null) loadedLevel.addPlayer(playerWrapper);
				if (dhWorld.getOrLoadLevel(client) == null) throw new IllegalStateException("Distant Horizons did not load the slab client level");
				// level is written before state. A tick that sees ACTIVE therefore also sees a
				// non-null level, and the publish check depends on that.
				entry.level = loadedLevel;
				entry.state = State.ACTIVE;
				Mc3.LOGGER.info("Loaded Distant Horizons slab {} (Y {}..{}) for {}",
					slab, server.getMinHeight(), server.getMinHeight() + DistantHorizonsCompat.WINDOW_HEIGHT,
					serverLevel.dimension().identifier());
				// A world change may have overtaken this load; don't leave a level behind.
				if (SharedApi.getAbstractDhWorld() != dhWorld) unload(entry, dhWorld);
			}
			catch (Throwable t)
			{
				// Only failures go to FINISHED. A successful load leaves the entry in place.
				entry.state = State.FAILED;
				Mc3.LOGGER.warn("Distant Horizons slab {} failed to load: {}", slab, t.toString());
				FINISHED.add(entry);
			}
		});
	}

	/** Unloads through the single-threaded executor so this follows any in-flight load. */
	private static void submitUnload(Entry entry, DhClientServerWorld dhWorld)
	{
		// The registry is emptied at once; this tick's publish then lists only the entries that
		// are still ACTIVE.
		DhSlabRegistry.clear();
		executor().execute(() -> {
			unload(entry, dhWorld);
			// Until this is drained, the UNLOADING entry keeps a new load of the same slab from
			// starting.
			FINISHED.add(entry);
		});
	}

	/**
	 * The client wrapper is unloaded before the server wrapper. Errors are logged and not
	 * rethrown, so the executor keeps working.
	 */
	private static void unload(Entry entry, DhClientServerWorld dhWorld)
	{
		try
		{
			dhWorld.unloadLevel(entry.client);
			dhWorld.unloadLevel(entry.server);
			Mc3.LOGGER.info("Unloaded Distant Horizons slab {}", entry.slab);
		}
		catch (Throwable t)
		{
			Mc3.LOGGER.warn("Distant Horizons slab {} failed to unload: {}", entry.slab, t.toString());
		}
	}

	private static void drainFinished()
	{
		Entry entry;
		while ((entry = FINISHED.poll()) != null)
		{
			// The identity check keeps a newer entry for the same slab from being removed by a
			// stale entry.
			if (ENTRIES.get(entry.slab) == entry) ENTRIES.remove(entry.slab);
			// A failed slab waits 30 s before it can load again.
			if (entry.state == State.FAILED) RETRY_AFTER.put(entry.slab, System.nanoTime() + FAILURE_RETRY_NANOS);
		}
	}

	private static void unloadAll()
	{
		DhClientServerWorld dhWorld = world;
		DhSlabRegistry.clear();
		// LOADING entries are included too. Because the executor is single-threaded, their unload
		// runs after the load finishes.
		for (Entry entry : ENTRIES.values())
		{
			if (dhWorld == null || entry.state == State.UNLOADING || entry.state == State.FAILED) continue;
			entry.state = State.UNLOADING;
			executor().execute(() -> unload(entry, dhWorld));
		}
		// These unload tasks never post to FINISHED, so clearing the map here leaves nothing
		// behind to drain.
		ENTRIES.clear();
	}

	/** Drops all bookkeeping without unloading any level. */
	private static void dropAll()
	{
		DhSlabRegistry.clear();
		ENTRIES.clear();
		RETRY_AFTER.clear();
		FINISHED.clear();
		DhDebugLines.clear();
		// The reset lets the debug overlay refresh on the very next tick.
		lastDebugOverlayNanos = 0L;
		world = null;
		levelKey = null;
	}

	/**
	 * Synchronized so that only one executor is built. It is rebuilt after shutdownNow, and its
	 * daemon thread does not hold the JVM open.
	 */
	private static synchronized ExecutorService executor()
	{
		if (loader == null || loader.isShutdown())
		{
			loader = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "mc3-dh-slab-loader");
				t.setDaemon(true);
				return t;
			});
		}
		return loader;
	}
}
