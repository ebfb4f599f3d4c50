/*
 * Schedules rebuilds of coarser LOD structures after finer ones change, using three bounded,
 * de-duplicated queues: budget retries from budgetStopped, re-offers from shown and requeueFailed,
 * and write walks from written. Each queue pairs a ConcurrentLinkedDeque of positions with a map
 * of Kept bookkeeping and a size counter that is reserved before insertion, so a full queue
 * refuses work instead of growing. drain takes a Decider and a Sink and judges entries in retry,
 * shown, then write order. It gathers at most REBUILDS_PER_DRAIN distinct structures in Wanted and
 * reports them through the Sink. The staging arrays, Wanted and the wrapping decider are
 * per-instance scratch, so two drains running at once on one instance would clash.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.pos.DhSectionPos;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * After a leaf write, rebuild the loaded LOD ancestors.
 *
 * <p>Three bounded queues feed one drain: budget retries, shown re-offers and
 * write-triggered ancestor walks. Each queue drops under a storm rather than
 * growing.
 */
public final class DhParentRebuilds {
	/**
	 * Read once at class load: an absent property, or any value but "off" (case and surrounding
	 * spaces ignored), leaves it on; see enabled.
	 */
	public static final boolean ENABLED = enabled(System.getProperty("mc3.dhParentRebuild"));

	/** Write-queue cap. */
	static final int QUEUE_LIMIT = 4096;

	/** Ancestor rebuilds issued per drain. */
	static final int REBUILDS_PER_DRAIN = 64;

	/** Levels walked above the written section. */
	static final int ANCESTORS = 4;

	/** Detail level at which the walk stops climbing. */
	private static final int TOP_DETAIL = 62;

	// Slab-stats surface — zero unless DhSlabStats.ENABLED.
	private static final AtomicLong QUEUED = new AtomicLong();     // rebuilds each drain asked for
	private static final AtomicLong DROPPED = new AtomicLong();    // write storms shed by the cap
	private static final AtomicLong DEFERRED = new AtomicLong();   // writes left waiting after a per-drain cap hit
	/**
	 * These untagged counters are bumped by the like-named code below: deepFinerFill, count for
	 * the three rebuild kinds, buildFailed, budgetStopped for queued retries, retryCompleted,
	 * retryStopped, drain for failure and self-entry rebuilds, noSignal and busyStuck. Like every
	 * static counter here they move only when DhSlabStats.ENABLED, and statsAndReset zeroes them.
	 */
	private static final AtomicLong DEEP_FINER_FILLS = new AtomicLong();
	private static final AtomicLong EMPTY_REBUILDS = new AtomicLong();
	private static final AtomicLong HOLES_REBUILDS = new AtomicLong();
	private static final AtomicLong RETRY_REBUILDS = new AtomicLong();
	private static final AtomicLong KEPT_GIVEN_UP = new AtomicLong();     // kept re-offers that exhausted the cap
	private static final AtomicLong KEPT_NO_CONTAINER = new AtomicLong(); // no-container keeps that exhausted the cap
	private static final AtomicLong KEPT_HIDDEN_PARKED = new AtomicLong(); // walks parked because the structure was not rendered
	private static final AtomicLong HIDDEN_REBUILDS = new AtomicLong();  // rebuilds issued from shown re-offers
	private static final AtomicLong WRITE_HIGH_WATER = new AtomicLong(); // deepest write-triggered backlog
	private static final AtomicLong SHOWN_DROPPED = new AtomicLong();    // shown re-offers shed by the cap
	private static final AtomicLong WASTED = new AtomicLong();           // serviced structures that finished with no fewer holes
	private static final AtomicLong SHOWN_DROPPED_KEPT = new AtomicLong(); // shown re-offers the full write queue could not take either
	private static final AtomicLong BUILDS_FAILED = new AtomicLong();
	private static final AtomicLong REBUILDS_FAILED_KEPT = new AtomicLong();
	private static final AtomicLong EMPTY_WRITES_SKIPPED = new AtomicLong(); // empty writes that queued nothing
	private static final AtomicLong RETRIES_QUEUED = new AtomicLong();
	private static final AtomicLong RETRIES_COMPLETED = new AtomicLong();
	private static final AtomicLong RETRIES_STOPPED = new AtomicLong();
	private static final AtomicLong RETRY_HIGH_WATER = new AtomicLong();  // deepest budget-retry backlog
	private static final AtomicLong RETRY_DROPPED = new AtomicLong();     // budget retries shed by the cap
	private static final AtomicLong FAILURE_REQUEUE_REBUILDS = new AtomicLong();
	private static final AtomicLong SELF_ENTRY_REBUILDS = new AtomicLong();
	private static final AtomicLong BUILDS_NO_SIGNAL = new AtomicLong();
	private static final AtomicLong BUSY_STUCK = new AtomicLong();

	/** Per-item cap on {@link Kept#count}: how often a kept entry is re-enqueued
	 *  before it is given up. Shared by all three queues. */
	static final int KEEP_LIMIT = 256;

	/** Shown-queue cap. */
	static final int SHOWN_QUEUE_LIMIT = 4096;

	/** Budget-retry cap. */
	static final int RETRY_QUEUE_LIMIT = 1024;

	/**
	 * When false, every enqueue method returns false and drain returns 0 without touching the
	 * queues.
	 */
	private final boolean on;

	/** Gives access to the queue owned by a mixed-in object. */
	public interface Holder {
		/**
		 * The single accessor through which other code reaches the owned instance.
		 */
		DhParentRebuilds mc3$parentRebuilds();
	}

	/** Build outcome a mixed-in section exposes to the decider. */
	public interface Section {
		/**
		 * Not called anywhere in this class; decide instead takes lastEmpty, lastHoles and
		 * budgetStopped as plain booleans.
		 */
		boolean mc3$lastBuildEmpty();

		boolean mc3$lastBuildHoles();

		boolean mc3$lastBuildBudgetStopped();

		long mc3$holeCells();

		DhBuildGlue mc3$glue();
	}

	/**
	 * Why an ancestor rebuild was triggered, or why none was. When several
	 * entries aim at one ancestor the stronger reason wins (see {@link #rank}).
	 */
	public enum Decision {
		/**
		 * Rebuild verdicts. When two meet on one structure in Wanted, rank puts RETRY over HOLES
		 * over EMPTY, and on a tie the verdict seen first wins.
		 */
		REBUILD_EMPTY,
		REBUILD_HOLES,
		REBUILD_RETRY,
		/**
		 * Keep verdicts re-append the entry until its Kept.count passes KEEP_LIMIT. When one walk
		 * meets both keep verdicts, KEEP_BUSY is the one reported.
		 */
		KEEP_BUSY,
		KEEP_NO_CONTAINER,
		/**
		 * The entry is reported through Sink.parked and leaves its queue instead of waiting.
		 */
		PARK_NOT_RENDERED,
		/**
		 * A shown or self step reports this through Sink.settled; an ancestor step just moves on.
		 */
		SKIP
	}

	/** Receives the outcome of a drain. */
	public interface Sink {
		/** Re-request the structure at {@code (pos, depth)} because {@code kind}. */
		void rebuild(long pos, int depth, Decision kind);

		/** A kept entry exhausted {@link #KEEP_LIMIT} and was given up. */
		default void kept(long pos, int depth) {}

		/** A walk entry was parked because its structure was not rendered;
		 *  {@code area} is the cell mask, or -1 when none is known. */
		default void parked(long pos, int depth, long area) {}

		/** A busy entry on {@code pos} exhausted {@link #KEEP_LIMIT}. */
		default void busyGivenUp(long pos, DhParentRebuilds rebuilds) {}

		/** The structure settled without work for {@code area}. */
		default void settled(long pos, long area) {}

		/** A decision other than KEEP_BUSY was just made for {@code pos}. */
		default void deciding(long pos, DhParentRebuilds rebuilds) {}
	}

	/** Decides the fate of one structure. */
	public interface Decider {
		/** Decide {@code section} for the cell mask {@code area} (-1 when none). */
		Decision decideArea(long section, long area);

		/** Decide {@code section} for a write at {@code written}. */
		default Decision decide(long section, long written) {
			// A write on the structure itself passes -1, the whole-area marker. Otherwise
			// areaCells supplies the covered cells: for example, a child one level down in the
			// parent's upper-x, lower-z quarter gives 16 bits (u 4..7, v 0..3). A written section
			// that is not finer also gives -1.
			return decideArea(section, written == section ? -1L : DhParentRebuilds.areaCells(section, written));
		}
	}

	/**
	 * Same decision with lastFailed false.
	 */
	public static Decision decide(boolean exists, boolean rendering, boolean lastEmpty, boolean lastHoles,
			boolean budgetStopped, boolean dirty, boolean uploading, boolean uploadComplete, boolean overlap) {
		return decide(exists, rendering, lastEmpty, lastHoles, budgetStopped, dirty, uploading, uploadComplete, overlap,
			false);
	}

	/**
	 * Pure per-structure decision. Holes and budget stops only count when they
	 * overlap the written area; a structure that is dirty or uploading has to wait.
	 */
	public static Decision decide(boolean exists, boolean rendering, boolean lastEmpty, boolean lastHoles,
			boolean budgetStopped, boolean dirty, boolean uploading, boolean uploadComplete, boolean overlap,
			boolean lastFailed) {
		// Checks run in order: missing, nothing needed, not rendering, then busy. Example: exists,
		// rendering, lastHoles with overlap, idle and uploadComplete gives REBUILD_HOLES; the same
		// inputs with dirty set give KEEP_BUSY.
		if (!exists) return Decision.SKIP;
		// && binds tighter than ||, so holes or a budget stop count only with overlap, while an
		// empty or failed last build always counts. For example, budgetStopped without overlap,
		// and neither empty nor failed, gives SKIP.
		boolean needs = lastEmpty || lastFailed || (lastHoles || budgetStopped) && overlap;
		if (!needs) return Decision.SKIP;
		if (!rendering) return Decision.PARK_NOT_RENDERED;
		if (!dirty && !uploading) {
			// Idle, but no upload has completed yet, so the structure waits for a container rather
			// than rebuilding.
			if (!uploadComplete) return Decision.KEEP_NO_CONTAINER;
			// A budget stop outranks empty and holes, so a stopped empty build comes back as
			// REBUILD_RETRY.
			if (budgetStopped) return Decision.REBUILD_RETRY;
			// A failed build that was neither empty nor stopped also lands on REBUILD_HOLES.
			return lastEmpty ? Decision.REBUILD_EMPTY : Decision.REBUILD_HOLES;
		}
		return Decision.KEEP_BUSY;
	}

	/**
	 * Cell mask (one bit per cell of the 8x8 grid) of {@code parent} covered by
	 * the finer {@code section}. Returns -1 when {@code section} is not finer.
	 */
	public static long areaCells(long parent, long section) {
		// Number of detail levels between the two positions. The parent's first child on each axis
		// is its coordinate shifted left by this count, so each level halves the child's span.
		int levels = DhSectionPos.getDetailLevel(parent) - DhSectionPos.getDetailLevel(section);
		if (levels <= 0) return -1L;
		// Width of the child on a 64-unit axis of the parent, at least one unit.
		int w = 64 >> Math.min(levels, 6);
		// Child offset inside the parent, scaled to 64 units. Example: 3 levels with child offset
		// (5, 2) give u0 40 and v0 16, so only cell u 5, v 2 is set, which is bit 42.
		int u0 = (DhSectionPos.getX(section) - (DhSectionPos.getX(parent) << levels)) * w;
		int v0 = (DhSectionPos.getZ(section) - (DhSectionPos.getZ(parent) << levels)) * w;
		long mask = 0L;
		// Sets every 8-unit cell that the span [u0, u0+w-1] by [v0, v0+w-1] touches; u selects a
		// group of eight bits and v the bit within it.
		for (int u = u0 / 8; u <= (u0 + w - 1) / 8; u++)
			for (int v = v0 / 8; v <= (v0 + w - 1) / 8; v++)
				mask |= 1L << (u * 8 + v);
		return mask;
	}

	/** Per-item bookkeeping shared by the entries of one queue. */
	private static final class Kept {
		/** Successive re-enqueues against a kept decision. */
		final AtomicInteger count = new AtomicInteger();

		/** Structures this entry's walk has already queued or parked. */
		final Set<Long> served = ConcurrentHashMap.newKeySet();

		/** Deepest depth requested for this entry; only raised. */
		volatile int depth;

		/** OR-accumulated cell mask owed to this entry. */
		final AtomicLong area = new AtomicLong();

		/** False for entries folded in from the shown queue: those do not climb. */
		volatile boolean real = true;

		/** Set by a failure re-offer; consumed through {@link #takeFailure}. */
		volatile boolean failure;
		/**
		 * A plain field written only inside drain, so each write entry adds to selfEntryRebuilds
		 * at most once.
		 */
		boolean selfCounted;

		/**
		 * Handle on failure so takeFailure can read and clear it in one atomic step. A separate
		 * volatile read and write would let two callers both see true.
		 */
		private static final VarHandle FAILURE;

		/**
		 * Returns the flag's previous value and leaves it false; only the caller that clears a set
		 * flag gets true.
		 */
		boolean takeFailure() {
			return (boolean) FAILURE.getAndSet(this, false);
		}

		/** Bumped by each re-offer; a drain removes the entry only if it is
		 *  unchanged since its snapshot. -1 = closed. */
		private final AtomicInteger version = new AtomicInteger();

		static {
			try {
				// The lookup can fail only if the field's name or type no longer match, and the
				// error then aborts class initialisation.
				FAILURE = MethodHandles.lookup().findVarHandle(Kept.class, "failure", boolean.class);
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		/**
		 * Snapshot that drain later passes to close after deciding the entry.
		 */
		int version() { return version.get(); }

		/**
		 * CAS loop that refuses once the entry is closed (-1) and otherwise bumps the version. A
		 * false return means the entry is leaving its queue and the caller must install a
		 * replacement.
		 */
		boolean touch() {
			int n;
			do { n = version.get(); if (n < 0) return false; }
			while (!version.compareAndSet(n, n + 1));
			return true;
		}

		/**
		 * Succeeds only if no touch happened after seen was read. Example: seen 3, then a re-offer
		 * bumps the version to 4, so this fails and drain keeps the entry.
		 */
		boolean close(int seen) {
			return version.compareAndSet(seen, -1);
		}

		/**
		 * Starts a walk over: the keep count and served structures are forgotten, so every level
		 * is decided again.
		 */
		void reset() {
			count.set(0);
			served.clear();
		}
	}

	// Write-triggered walks.
	private final ConcurrentLinkedDeque<Long> queue = new ConcurrentLinkedDeque<>();
	/**
	 * Kept per queued write position. Its presence means the position is already in queue, so
	 * repeated writes merge into it rather than adding another queue node.
	 */
	private final Map<Long, Kept> pending = new ConcurrentHashMap<>();
	/**
	 * Reserved before an entry is added and released when it leaves, so it may briefly run ahead
	 * of the map but never passes QUEUE_LIMIT.
	 */
	private final AtomicInteger size = new AtomicInteger();

	// Budget-exhaustion retry queue, drained before the other queues.
	private final ConcurrentLinkedDeque<Long> retryQueue = new ConcurrentLinkedDeque<>();

	/**
	 * Reused wrapper; drain sets its inner decider and sink on entry and clears them on exit.
	 */
	private final CheckingDecider checkingDecider = new CheckingDecider();
	/**
	 * Rebuild set for the current drain, cleared at its start.
	 */
	private final Wanted wanted = new Wanted();

	// Per-item staging reused by every drain: the self step plus ANCESTORS levels.
	private final long[] entryFound = new long[ANCESTORS + 1];
	/**
	 * Each of these arrays has five slots, one per walk step: step -1 plus the four ancestors.
	 * found, depths and decisions take rebuild verdicts; the parked and kept arrays take the other
	 * outcomes.
	 */
	private final int[] entryDepths = new int[ANCESTORS + 1];
	private final Decision[] entryDecisions = new Decision[ANCESTORS + 1];
	private final long[] entryParkedAt = new long[ANCESTORS + 1];
	private final int[] entryParkedDepths = new int[ANCESTORS + 1];
	private final long[] entryParkedAreas = new long[ANCESTORS + 1];
	private final long[] entryKeptAt = new long[ANCESTORS + 1];
	private final int[] entryKeptDepths = new int[ANCESTORS + 1];

	/**
	 * Pairs with retryQueue the way pending pairs with queue: a key stays here while its position
	 * is queued or being decided.
	 */
	private final Map<Long, Kept> retryPending = new ConcurrentHashMap<>();
	/**
	 * Slot counter capped at RETRY_QUEUE_LIMIT and reserved before insertion, as size is.
	 */
	private final AtomicInteger retrySize = new AtomicInteger();

	/**
	 * Instance counterparts of the static counters. dropped and deferred can also be read and
	 * zeroed through the AndReset methods.
	 */
	private final AtomicLong dropped = new AtomicLong();
	private final AtomicLong deferred = new AtomicLong();
	private final AtomicLong retryDropped = new AtomicLong();
	/** Kept entries given up after {@link #KEEP_LIMIT}. */
	private final AtomicLong keptGivenUp = new AtomicLong();
	/** No-container entries given up after {@link #KEEP_LIMIT}. */
	private final AtomicLong keptNoContainer = new AtomicLong();
	private final AtomicLong parked = new AtomicLong();              // walks parked on non-rendered structures
	private final AtomicLong hiddenRebuilds = new AtomicLong();      // rebuilds issued from shown re-offers
	/**
	 * Peak write-queue counter seen right after an insert; never reset.
	 */
	private final AtomicInteger highWater = new AtomicInteger();

	// == Shown-queue ==
	private final ConcurrentLinkedDeque<Long> shownQueue = new ConcurrentLinkedDeque<>();
	/**
	 * Re-offer bookkeeping. A second offer for a queued position ORs into the existing Kept
	 * instead of adding another queue node.
	 */
	private final Map<Long, Kept> shownPending = new ConcurrentHashMap<>();
	/**
	 * Capped at SHOWN_QUEUE_LIMIT; past that, re-offers spill into the write queue through
	 * writeSelf.
	 */
	private final AtomicInteger shownSize = new AtomicInteger();
	private final AtomicLong shownDropped = new AtomicLong();
	/** Shown re-offers that the full write queue could not take either. */
	private final AtomicLong shownDroppedKept = new AtomicLong();
	private final AtomicLong buildsFailed = new AtomicLong();
	private final AtomicLong rebuildsFailedKept = new AtomicLong();
	/** Rebuilds issued for entries carrying a failure re-offer. */
	private final AtomicLong failureRequeueRebuilds = new AtomicLong();
	/** Write entries whose own structure was rebuilt, counted once per entry. */
	private final AtomicLong selfEntryRebuilds = new AtomicLong();
	private final AtomicLong buildsNoSignal = new AtomicLong();
	private final AtomicLong busyStuckAtGiveUp = new AtomicLong();
	/**
	 * Bumped once per enabled drain, before any entry is decided.
	 */
	private final AtomicLong epoch = new AtomicLong();

	/**
	 * Uses the JVM-wide ENABLED switch.
	 */
	public DhParentRebuilds() {
		this(ENABLED);
	}

	/** Test-injectable so disabled-path tests don't mutate JVM-wide {@link System} properties. */
	public DhParentRebuilds(boolean on) {
		this.on = on;
	}

	/**
	 * Null (property unset) means on; only "off", ignoring case and outer spaces, turns it off.
	 * For example, " OFF " is off and "false" is on.
	 */
	static boolean enabled(@Nullable String value) {
		return value == null || !"off".equalsIgnoreCase(value.trim());
	}

	/** A leaf write: queue its ancestor cascade. */
	public boolean written(long pos) {
		if (!on) return false;
		while (true) {
			// An entry already waiting absorbs the write. Its served set and keep count are
			// cleared, and it climbs again even if it came in through writeSelf.
			Kept waiting = pending.get(pos);
			if (waiting != null) {
				waiting.reset();
				waiting.real = true;
				// touch fails only when a drain has just closed this entry; the entry is removed
				// and the loop queues a fresh one.
				if (waiting.touch()) return true;
				dropWrite(pos, waiting);
				continue;
			}
			int s;
			// The slot is reserved first so concurrent writers cannot push size past QUEUE_LIMIT;
			// when the queue is full, the write is shed and counted.
			do {
				s = size.get();
				if (s >= QUEUE_LIMIT) {
					dropped.incrementAndGet();
					if (DhSlabStats.ENABLED) DROPPED.incrementAndGet();
					return false;
				}
			} while (!size.compareAndSet(s, s + 1));
			// Another thread queued pos between the lookup and here, so the slot is released and
			// the next loop merges into that entry.
			if (pending.putIfAbsent(pos, new Kept()) != null) {
				size.decrementAndGet();
				continue;
			}
			queue.addLast(pos);
			// The counter after insertion, which may already include concurrent adds.
			int n = size.get();
			highWater.accumulateAndGet(n, Math::max);
			if (DhSlabStats.ENABLED) WRITE_HIGH_WATER.accumulateAndGet(n, Math::max);
			return true;
		}
	}

	/**
	 * Removes only this exact Kept, so an entry another thread installed meanwhile survives. The
	 * slot is released only on an actual removal, keeping size in step with the map.
	 */
	private void dropWrite(Long pos, Kept kept) {
		if (pending.remove(pos, kept)) size.decrementAndGet();
	}

	/** A leaf write; an empty one queues nothing. */
	public boolean written(long pos, boolean empty) {
		// Empty writes are counted (when enabled and on) but never queued.
		if (empty) {
			if (DhSlabStats.ENABLED && on) EMPTY_WRITES_SKIPPED.incrementAndGet();
			return false;
		}
		return written(pos);
	}

	/** A build stopped by the generation budget; the entry keeps the deepest {@code depth}. */
	public boolean budgetStopped(long pos, int depth) {
		// depth is raised only while an entry is registered. Example: depth 2 then 5 leaves 5,
		// while 5 then 2 keeps 5. A retry refused by the cap ignores depth.
		boolean queued = budgetStopped(pos);
		Kept kept = retryPending.get(pos);
		if (queued && kept != null && depth > kept.depth) kept.depth = depth;
		return queued;
	}

	/** True when a serviced rebuild left at least as many holes as before. */
	static boolean wasted(int holesBefore, int holesAfter) {
		// Equal counts also count as wasted, for example 3 holes before and 3 after.
		boolean wasted = holesAfter >= holesBefore;
		if (wasted && DhSlabStats.ENABLED) WASTED.incrementAndGet();
		return wasted;
	}

	/** A build stopped by the generation budget: queue a retry of {@code pos}. */
	public boolean budgetStopped(long pos) {
		if (!on) return false;
		// Already queued, so success is reported without a second slot; unlike written, nothing is
		// merged.
		if (retryPending.containsKey(pos)) return true;
		int s;
		// Same reserve-then-insert scheme as written, capped at RETRY_QUEUE_LIMIT.
		do {
			s = retrySize.get();
			if (s >= RETRY_QUEUE_LIMIT) {
				retryDropped.incrementAndGet();
				if (DhSlabStats.ENABLED) RETRY_DROPPED.incrementAndGet();
				return false;
			}
		} while (!retrySize.compareAndSet(s, s + 1));
		if (retryPending.putIfAbsent(pos, new Kept()) == null) {
			retryQueue.addLast(pos);
			if (DhSlabStats.ENABLED) {
				RETRIES_QUEUED.incrementAndGet();
				RETRY_HIGH_WATER.accumulateAndGet(retrySize.get(), Math::max);
			}
		} else {
			// Lost the race to another caller for pos, so the slot is released; true is still
			// returned because the position is queued.
			retrySize.decrementAndGet();
		}
		return true;
	}

	/**
	 * Decide the queued entries and issue the resulting rebuilds: budget retries
	 * first, then shown re-offers, then write walks, up to
	 * {@link #REBUILDS_PER_DRAIN} distinct structures.
	 *
	 * @return ancestor rebuilds issued.
	 */
	public int drain(Decider inner, Sink sink) {
		if (!on) return 0;
		epoch.incrementAndGet();
		CheckingDecider decider = checkingDecider;
		// Every decision goes through the wrapper, so the sink hears each verdict other than
		// KEEP_BUSY.
		decider.inner = inner;
		decider.sink = sink;
		Wanted wanted = this.wanted;
		wanted.clear();

		// Visits at most the entries counted here, so re-appended keep entries cannot make the
		// pass spin. The pass also stops early once REBUILDS_PER_DRAIN structures are wanted.
		int retries = retrySize.get();
		for (int i = 0; i < retries && wanted.size() < REBUILDS_PER_DRAIN; i++) {
			Long pos = retryQueue.pollFirst();
			if (pos == null) break;
			Kept kept = retryPending.get(pos);
			int retryDepth = kept == null ? 0 : kept.depth;
			// Retries are judged for the whole structure, because deciding pos as its own write
			// passes area -1.
			Decision decision = decider.decide(pos, pos);
			// A keep verdict re-appends the entry until its count passes KEEP_LIMIT, so the 257th
			// keep gives it up. A retry whose map entry has vanished is given up at once.
			if (isKeep(decision) && kept != null && kept.count.incrementAndGet() <= KEEP_LIMIT) {
				retryQueue.addLast(pos);
			} else {
				if (isKeep(decision)) {
					giveUp(decision);
					sink.kept(pos, retryDepth);
					if (decision == Decision.KEEP_BUSY) sink.busyGivenUp(pos, this);
				} else if (decision == Decision.PARK_NOT_RENDERED) {
					park(sink, pos, retryDepth, -1L);
				}
				// Any other verdict ends the entry. Only REBUILD_RETRY becomes a rebuild here;
				// other rebuild verdicts and SKIP just leave the queue.
				retryPending.remove(pos);
				retrySize.decrementAndGet();
				if (decision == Decision.REBUILD_RETRY) {
					// put overwrites any earlier verdict for pos, unlike the merge used by the
					// later queues.
					wanted.put(pos, retryDepth, Decision.REBUILD_RETRY);
				}
			}
		}

		int shown = shownSize.get();
		for (int i = 0; i < shown && wanted.size() < REBUILDS_PER_DRAIN; i++) {
			Long pos = shownQueue.pollFirst();
			if (pos == null) break; // scanned a snapshot; racing adds wait for the next drain
			Kept kept = shownPending.get(pos);
			// The version is snapshotted before deciding, so a re-offer that lands during the
			// decision makes close fail.
			int seen = kept == null ? 0 : kept.version();
			boolean failureEntry = kept != null && kept.failure;
			int shownDepth = kept == null ? 0 : kept.depth;
			// An empty accumulated mask is passed as -1, the whole-structure marker.
			long shownArea = kept == null || kept.area.get() == 0L ? -1L : kept.area.get();
			Decision decision = decider.decideArea(pos, shownArea);
			if (isKeep(decision) && kept != null && kept.count.incrementAndGet() <= KEEP_LIMIT) {
				shownQueue.addLast(pos);
			} else if (kept != null && !kept.close(seen)) {
				shownQueue.addLast(pos); // touched mid-decide: decide again on the next pass
			} else {
				if (isKeep(decision)) {
					giveUp(decision);
					sink.kept(pos, shownDepth);
					if (decision == Decision.KEEP_BUSY) sink.busyGivenUp(pos, this);
				} else if (decision == Decision.PARK_NOT_RENDERED) {
					park(sink, pos, shownDepth, shownArea);
				} else if (decision == Decision.SKIP) {
					sink.settled(pos, shownArea);
				}
				// dropShown releases the slot only if the map still holds this entry; a position
				// with no entry releases it directly.
				if (kept != null) dropShown(pos, kept); else shownSize.decrementAndGet();
				if (decision == Decision.REBUILD_EMPTY || decision == Decision.REBUILD_HOLES
						|| decision == Decision.REBUILD_RETRY) {
					// merge keeps the deeper demand and the stronger reason when the structure is
					// already wanted.
					wanted.merge(pos, shownDepth, decision);
					// Rebuilds from failure re-offers and from plain re-offers are counted
					// separately.
					if (failureEntry) {
						failureRequeueRebuilds.incrementAndGet();
						if (DhSlabStats.ENABLED) FAILURE_REQUEUE_REBUILDS.incrementAndGet();
					} else {
						hiddenRebuilds.incrementAndGet();
						if (DhSlabStats.ENABLED) HIDDEN_REBUILDS.incrementAndGet();
					}
				}
			}
		}

		// Set when the per-drain cap stops the write pass.
		int topOut = 0;
		int ownerCount = size.get();
		for (int qi = 0; qi < ownerCount; qi++) {
			// Peeks rather than polls, so an entry that does not fit the cap stays first in line
			// for the next drain.
			Long pos = queue.peekFirst();
			if (pos == null) break;
			long written = pos;
			Kept ownerBookkeeping = pending.get(pos);
			int writtenLevel = DhSectionPos.getDetailLevel(written);
			// The version snapshot and accumulated mask are taken before any decision for this
			// entry.
			int seen = ownerBookkeeping == null ? 0 : ownerBookkeeping.version();
			long entryArea = ownerBookkeeping == null ? 0L : ownerBookkeeping.area.get();
			// Entries from writeSelf (real false) decide only themselves; an entry with no
			// bookkeeping climbs.
			boolean climb = ownerBookkeeping == null || ownerBookkeeping.real;
			long[] found = entryFound;
			int[] depths = entryDepths;
			Decision[] decs = entryDecisions;
			int fresh = 0;
			int freshCount = 0;
			boolean selfRebuilt = false;
			long[] parkedAt = entryParkedAt;
			int[] parkedDepths = entryParkedDepths;
			long[] parkedAreas = entryParkedAreas;
			int parkedCount = 0;
			Decision keptKind = null; long[] keptAt = entryKeptAt; int[] keptDepths = entryKeptDepths;
			int keptBusyMask = 0;
			int keptCount = 0;
			// Walk pointer, raised one level per ancestor step.
			long cascadeOwner = written;
			// Step -1 decides the entry itself when it carries an area; only real
			// writes then climb through the ancestors.
			for (int step = entryArea != 0L ? -1 : 0; step < (climb ? ANCESTORS : 0); step++) {
				long target; int depth; long contributed;
				if (step < 0) {
					target = written;
					// entryArea is nonzero only when bookkeeping exists, so ownerBookkeeping is
					// present here; a self rebuild asks for at least depth 1.
					depth = Math.max(ownerBookkeeping.depth, 1);
					contributed = entryArea;
				} else {
					// Stops instead of climbing past the top detail level.
					if (DhSectionPos.getDetailLevel(cascadeOwner) >= TOP_DETAIL) break;
					cascadeOwner = DhSectionPos.getParentPos(cascadeOwner);
					target = cascadeOwner;
					// Depth is the level distance from the write; for example, a write at level 0
					// asks its grandparent for depth 2.
					depth = DhSectionPos.getDetailLevel(cascadeOwner) - writtenLevel;
					contributed = areaCells(cascadeOwner, written);
				}
				// Skips structures this entry already queued or parked on an earlier pass, so a
				// kept entry walked again does not reissue them.
				if (ownerBookkeeping != null && !ownerBookkeeping.served.isEmpty()
						&& ownerBookkeeping.served.contains(target)) continue;
				// The self step decides with its own mask; ancestors derive theirs from the write
				// through Decider.decide.
				Decision structureDecision = step < 0 ? decider.decideArea(target, contributed)
						: decider.decide(target, written);
				if (isKeep(structureDecision)) {
					// Keeps the most urgent keep verdict: KEEP_BUSY (rank 0) beats
					// KEEP_NO_CONTAINER (rank 1).
					if (keptKind == null || keepRank(structureDecision) < keepRank(keptKind))
						keptKind = structureDecision;
					keptAt[keptCount] = target; keptDepths[keptCount] = depth;
					// Bit i marks kept slot i as busy; there are at most five slots, so an int
					// holds the mask.
					if (structureDecision == Decision.KEEP_BUSY) keptBusyMask |= 1 << keptCount;
					keptCount++;
					continue;
				}
				if (structureDecision == Decision.SKIP) {
					// Only the self step reports a settle. It also clears a pending failure flag
					// so that flag is not counted later as a failure rebuild.
					if (step < 0) {
						if (ownerBookkeeping.failure) ownerBookkeeping.takeFailure();
						sink.settled(target, contributed);
					}
					continue;
				}

				// Parks are staged, not reported, until the entry is known to fit the cap.
				if (structureDecision == Decision.PARK_NOT_RENDERED) {
					if (step < 0 && ownerBookkeeping.failure) ownerBookkeeping.takeFailure();
					parkedAt[parkedCount] = target;
					parkedDepths[parkedCount] = depth;
					parkedAreas[parkedCount] = contributed;
					parkedCount++;
					continue;
				}

				selfRebuilt |= step < 0;
				found[fresh] = target; depths[fresh] = depth; decs[fresh] = structureDecision; fresh++;
				// A structure already wanted in this drain is still staged for merge but does not
				// take another cap slot.
				if (wanted.containsKey(target)) continue;
				freshCount++;
			}
			// Example: 60 structures already wanted plus 5 fresh ones exceeds 64, so the pass ends
			// with this entry unpolled and none of its staged results applied.
			if (wanted.size() + freshCount > REBUILDS_PER_DRAIN) {
				topOut = 1;
				break; // whole item waits: no partial registrations ever enter `wanted`
			}
			// Commit point: the entry fits, so it leaves the head and its staged results are
			// applied.
			queue.pollFirst();
			if (selfRebuilt) {
				// selfCounted makes this counter count once per entry, not once per pass.
				if (!ownerBookkeeping.selfCounted) {
					ownerBookkeeping.selfCounted = true;
					selfEntryRebuilds.incrementAndGet();
					if (DhSlabStats.ENABLED) SELF_ENTRY_REBUILDS.incrementAndGet();
				}
				// Reading the flag first avoids the atomic swap when no failure is pending;
				// takeFailure still gives one count per failure.
				if (ownerBookkeeping.failure && ownerBookkeeping.takeFailure()) {
					failureRequeueRebuilds.incrementAndGet();
					if (DhSlabStats.ENABLED) FAILURE_REQUEUE_REBUILDS.incrementAndGet();
				}
			}
			for (int i = 0; i < parkedCount; i++) {
				park(sink, parkedAt[i], parkedDepths[i], parkedAreas[i]);
				// Recorded in served so later passes of this entry skip them.
				if (ownerBookkeeping != null) ownerBookkeeping.served.add(parkedAt[i]);
			}
			for (int i = 0; i < fresh; i++) {
				wanted.merge(found[i], depths[i], decs[i]);
				if (ownerBookkeeping != null) ownerBookkeeping.served.add(found[i]);
			}
			// The entry ends when nothing was kept, when it has no bookkeeping, or when its keep
			// count passes KEEP_LIMIT; otherwise it returns to the tail.
			if (keptKind == null || ownerBookkeeping == null
					|| ownerBookkeeping.count.incrementAndGet() > KEEP_LIMIT) {
				if (keptKind != null) { // cap exhausted: count the give-up and report every kept level
					giveUp(keptKind);
					for (int i = 0; i < keptCount; i++) {
						sink.kept(keptAt[i], keptDepths[i]);
						if ((keptBusyMask & (1 << i)) != 0) sink.busyGivenUp(keptAt[i], this);
					}
				}
				if (ownerBookkeeping != null && !ownerBookkeeping.close(seen)) {
					// Touched mid-decide: walk it again on a later pass.
					ownerBookkeeping.served.remove(pos);
					queue.addLast(pos);
				} else if (ownerBookkeeping != null) dropWrite(pos, ownerBookkeeping);
				else size.decrementAndGet();
				continue;
			}
			// Still waiting on a kept structure: the entry stays pending and is walked again
			// later, skipping whatever served records.
			queue.addLast(pos);
		}

		boolean capped = topOut != 0;
		if (capped) { // the rest of the write queue waits for the next drain
			// Counts everything still in the write queue at the stop, including entries
			// re-appended during this pass.
			int left = size.get();
			deferred.addAndGet(left);
			if (DhSlabStats.ENABLED) DEFERRED.addAndGet(left);
		}

		int asked = wanted.size();
		// Rebuilds are issued in first-registration order, each with its merged depth and
		// strongest reason.
		for (int w = 0; w < asked; w++) {
			long pos = wanted.order.getLong(w);
			Decision kind = wanted.kinds.get(pos);
			count(kind);
			sink.rebuild(pos, wanted.depths.get(pos), kind);
		}
		// Clears the references so the decider and sink are not held between drains.
		decider.inner = null;
		decider.sink = null;
		if (DhSlabStats.ENABLED && asked > 0) QUEUED.addAndGet(asked);
		return asked;
	}

	/** Calls the {@code deciding} hook after every decision except KEEP_BUSY. */
	private final class CheckingDecider implements Decider {
		/**
		 * Non-null only while a drain is running.
		 */
		Decider inner;
		Sink sink;

		@Override
		public Decision decideArea(long section, long area) {
			return noSignalCheck(sink, section, inner.decideArea(section, area));
		}

		@Override
		public Decision decide(long section, long written) {
			// Still goes through inner.decide, so an inner override of the default keeps its own
			// area rule.
			return noSignalCheck(sink, section, inner.decide(section, written));
		}
	}

	/**
	 * Insertion-ordered rebuild set: order keeps first-seen positions for issue order, while
	 * depths and kinds hold each position's current demand.
	 */
	private static final class Wanted {
		final LongArrayList order = new LongArrayList();
		final Long2IntOpenHashMap depths = new Long2IntOpenHashMap();
		final Long2ObjectOpenHashMap<Decision> kinds = new Long2ObjectOpenHashMap<>();

		/**
		 * -1 is the miss value, so a lookup of an absent key is not mistaken for a real depth.
		 */
		Wanted() { depths.defaultReturnValue(-1); }

		int size() { return order.size(); }
		/**
		 * Checks depths, which every put and merge fill together with kinds.
		 */
		boolean containsKey(long pos) { return depths.containsKey(pos); }
		void put(long pos, int depth, Decision kind) {
			// Adds to order only on first sight, so size counts distinct positions.
			if (!depths.containsKey(pos)) order.add(pos);
			depths.put(pos, depth);
			kinds.put(pos, kind);
		}
		void merge(long pos, int depth, Decision kind) {
			Decision had = kinds.get(pos);
			if (had == null) {
				order.add(pos);
				depths.put(pos, depth);
				kinds.put(pos, kind);
				return;
			}
			// Keep the deeper demand and the stronger reason.
			if (depth > depths.get(pos)) depths.put(pos, depth);
			// Examples: HOLES then EMPTY keeps HOLES; RETRY then HOLES keeps RETRY; equal ranks
			// keep the earlier verdict.
			kinds.put(pos, stronger(had, kind));
		}
		void clear() { order.clear(); depths.clear(); kinds.clear(); }
	}

	private Decision noSignalCheck(Sink sink, long pos, Decision made) {
		// KEEP_BUSY verdicts skip the hook; every other verdict reaches it before drain acts on
		// the result.
		if (made != Decision.KEEP_BUSY) sink.deciding(pos, this);
		return made;
	}

	/**
	 * A coveredArea of -1 stands for the whole structure.
	 */
	private void park(Sink sink, long pos, int depth, long coveredArea) {
		parked.incrementAndGet();
		if (DhSlabStats.ENABLED) KEPT_HIDDEN_PARKED.incrementAndGet();
		sink.parked(pos, depth, coveredArea);
	}

	/**
	 * Only these two verdicts hold an entry in its queue.
	 */
	private static boolean isKeep(Decision decision) {
		return decision == Decision.KEEP_BUSY || decision == Decision.KEEP_NO_CONTAINER;
	}

	private static int keepRank(Decision decision) {
		return switch (decision) {
			case KEEP_BUSY -> 0;
			case KEEP_NO_CONTAINER -> 1;
			default -> 2; // only keep verdicts are ranked
		};
	}

	/**
	 * KEEP_NO_CONTAINER goes to its own counter. Callers pass only keep verdicts, so the default
	 * branch counts KEEP_BUSY.
	 */
	private void giveUp(Decision reason) {
		switch (reason) {
			case KEEP_NO_CONTAINER -> {
				keptNoContainer.incrementAndGet();
				if (DhSlabStats.ENABLED) KEPT_NO_CONTAINER.incrementAndGet();
			}
			default -> {
				keptGivenUp.incrementAndGet();
				if (DhSlabStats.ENABLED) KEPT_GIVEN_UP.incrementAndGet();
			}
		}
	}

	private static Decision stronger(Decision a, Decision b) {
		// On a tie the first argument wins, and merge passes the verdict already held there.
		return rank(a) >= rank(b) ? a : b;
	}

	/**
	 * RETRY 3, HOLES 2, everything else 1, so EMPTY ranks lowest among the rebuild verdicts.
	 */
	private static int rank(Decision decision) {
		return switch (decision) {
			case REBUILD_HOLES -> 2;
			case REBUILD_RETRY -> 3;
			default -> 1;
		};
	}

	/** Only rebuild verdicts carry a reason to count. */
	static void count(Decision kind) {
		// Without slab stats nothing is counted; keep, park and skip verdicts fall through without
		// a count.
		if (!DhSlabStats.ENABLED) return;
		switch (kind) {
			case REBUILD_EMPTY -> EMPTY_REBUILDS.incrementAndGet();
			case REBUILD_HOLES -> HOLES_REBUILDS.incrementAndGet();
			case REBUILD_RETRY -> RETRY_REBUILDS.incrementAndGet();
			default -> {}
		}
	}

	/** Walks parked on non-rendered structures. */
	public long parked() { return parked.get(); }

	/** Rebuilds issued from shown re-offers that carried no failure. */
	public long hiddenRebuilds() { return hiddenRebuilds.get(); }

	/** Deepest write-queue backlog seen. */
	public int writeQueueHighWater() { return highWater.get(); }

	/** {@link #shown} calls shed by the shown-queue cap. */
	public long shownDropped() {
		return shownDropped.get();
	}

	/** Re-offer {@code pos} with the cell mask {@code area}. */
	public boolean shown(long pos, int depth, long area) {
		return queueShown(pos, depth, area, false);
	}

	/** Re-offer {@code pos} after a failed build. */
	boolean requeueFailed(long pos, int depth, long area) {
		// The failure flag makes the eventual rebuild count under failureRequeueRebuilds instead
		// of hiddenRebuilds.
		return queueShown(pos, depth, area, true);
	}

	private boolean queueShown(long pos, int depth, long area, boolean failure) {
		if (!on) return false;
		while (true) {
			// An existing entry absorbs the offer through mergeInto; if a drain already closed it,
			// it is removed and the loop starts again.
			Kept waiting = shownPending.get(pos);
			if (waiting != null) {
				if (mergeInto(waiting, depth, area, failure)) return true;
				dropShown(pos, waiting);
				continue;
			}
			int s;
			// Same reserve-then-insert scheme as written, capped at SHOWN_QUEUE_LIMIT.
			do {
				s = shownSize.get();
				if (s >= SHOWN_QUEUE_LIMIT) {
					// Counted as a shown drop even when writeSelf then accepts the offer.
					shownDropped.incrementAndGet();
					if (DhSlabStats.ENABLED) SHOWN_DROPPED.incrementAndGet();
					// Full: fold the re-offer into the write queue instead.
					return writeSelf(pos, depth, area, failure);
				}
			} while (!shownSize.compareAndSet(s, s + 1));
			Kept kept = new Kept();
			kept.depth = depth;
			kept.area.set(area);
			kept.failure = failure;
			if (shownPending.putIfAbsent(pos, kept) != null) {
				shownSize.decrementAndGet();
				continue; // raced a concurrent add for the same item: retry, it merges
			}
			shownQueue.addLast(pos);
			return true;
		}
	}

	/**
	 * Same conditional release as dropWrite.
	 */
	private void dropShown(long pos, Kept kept) {
		if (shownPending.remove(pos, kept)) shownSize.decrementAndGet();
	}

	private static boolean mergeInto(Kept entry, int depth, long area, boolean failure) {
		// Depth only rises, area bits accumulate and failure only turns on; for example, masks
		// 0b0011 then 0b0100 leave 0b0111.
		if (depth > entry.depth) entry.depth = depth;
		entry.area.accumulateAndGet(area, (a, b) -> a | b);
		if (failure) entry.failure = true;
		// The touch makes a drain that snapshotted before the merge fail its close and keep the
		// entry.
		return entry.touch();
	}

	/**
	 * Fallback for a full shown queue: the offer becomes a write entry that decides only its own
	 * structure.
	 */
	private boolean writeSelf(long pos, int depth, long area, boolean failure) {
		// An empty mask becomes -1, the whole-structure marker the shown drain passes, so the
		// entry's self step runs.
		if (area == 0L) area = -1L;
		while (true) {
			Kept waiting = pending.get(pos);
			if (waiting != null) {
				// pos is cleared from served so the self step runs again with the merged mask. The
				// entry keeps its real flag, so a true write still climbs.
				waiting.served.remove(pos);
				if (mergeInto(waiting, depth, area, failure)) return true;
				dropWrite(pos, waiting);
				continue;
			}
			int s;
			do {
				s = size.get();
				// Both queues are full: the offer is lost and counted in shownDroppedKept.
				if (s >= QUEUE_LIMIT) {
					shownDroppedKept.incrementAndGet();
					if (DhSlabStats.ENABLED) SHOWN_DROPPED_KEPT.incrementAndGet();
					return false;
				}
			} while (!size.compareAndSet(s, s + 1));
			Kept kept = new Kept();
			// Entries that are not real skip the ancestor walk in drain.
			kept.real = false;
			kept.depth = depth;
			kept.area.set(area);
			kept.failure = failure;
			if (pending.putIfAbsent(pos, kept) != null) {
				size.decrementAndGet();
				continue;
			}
			queue.addLast(pos);
			int n = size.get();
			highWater.accumulateAndGet(n, Math::max);
			if (DhSlabStats.ENABLED) WRITE_HIGH_WATER.accumulateAndGet(n, Math::max);
			return true;
		}
	}

	/** A build failed; {@code kept} says whether a structure was re-offered for it. */
	void buildFailed(boolean kept) {
		// Every failure is counted; when kept is true, it is also counted as one that re-offered a
		// structure.
		buildsFailed.incrementAndGet();
		if (DhSlabStats.ENABLED) BUILDS_FAILED.incrementAndGet();
		if (kept) {
			rebuildsFailedKept.incrementAndGet();
			if (DhSlabStats.ENABLED) REBUILDS_FAILED_KEPT.incrementAndGet();
		}
	}

	public long buildsFailed() { return buildsFailed.get(); }
	public long rebuildsFailedKept() { return rebuildsFailedKept.get(); }
	public long failureRequeueRebuilds() { return failureRequeueRebuilds.get(); }
	public long selfEntryRebuilds() { return selfEntryRebuilds.get(); }
	public long buildsNoSignal() { return buildsNoSignal.get(); }
	public long busyStuckAtGiveUp() { return busyStuckAtGiveUp.get(); }

	void busyStuck() {
		busyStuckAtGiveUp.incrementAndGet();
		if (DhSlabStats.ENABLED) BUSY_STUCK.incrementAndGet();
	}

	/** Incremented at the start of every enabled drain. */
	long drainEpoch() {
		// Two reads that differ show that an enabled drain started between them.
		return epoch.get();
	}

	void noSignal() {
		buildsNoSignal.incrementAndGet();
		if (DhSlabStats.ENABLED) BUILDS_NO_SIGNAL.incrementAndGet();
	}

	public long shownDroppedKept() { return shownDroppedKept.get(); }

	public int size() { return size.get(); }
	public int retrySize() { return retrySize.get(); }

	/**
	 * Three counters read one after another, so under concurrent traffic the sum can be off.
	 */
	public int waiting() { return size.get() + retrySize.get() + shownSize.get(); }

	public long dropped() { return dropped.get(); }
	public long retryDropped() { return retryDropped.get(); }
	public long keptGivenUp() { return keptGivenUp.get(); }
	public long keptNoContainer() { return keptNoContainer.get(); }

	/** Reads and resets the write-queue overflow drops. */
	public long droppedAndReset() { return dropped.getAndSet(0L); }

	/** Reads and resets the writes deferred behind the per-drain cap. */
	public long deferredAndReset() { return deferred.getAndSet(0L); }

	public static void retryCompleted() {
		if (DhSlabStats.ENABLED) RETRIES_COMPLETED.incrementAndGet();
	}

	public static void retryStopped() {
		if (DhSlabStats.ENABLED) RETRIES_STOPPED.incrementAndGet();
	}

	static void deepFinerFill() {
		if (DhSlabStats.ENABLED) DEEP_FINER_FILLS.incrementAndGet();
	}

	/** Reads and resets the slab-stats counters for the periodic log line. */
	public static String statsAndReset() {
		// Each counter is swapped to zero on its own, so an increment between two reads shows up
		// in the next line rather than being lost.
		return "parentRebuilds=" + QUEUED.getAndSet(0L)
			+ " parentRebuildsDropped=" + DROPPED.getAndSet(0L)
			+ " parentRebuildsDeferred=" + DEFERRED.getAndSet(0L)
			+ " parentRebuildsEmpty=" + EMPTY_REBUILDS.getAndSet(0L)
			+ " parentRebuildsHoles=" + HOLES_REBUILDS.getAndSet(0L)
			+ " parentRebuildsRetry=" + RETRY_REBUILDS.getAndSet(0L)
			+ " keptGivenUp=" + KEPT_GIVEN_UP.getAndSet(0L)
			+ " keptNoContainer=" + KEPT_NO_CONTAINER.getAndSet(0L)
			+ " keptHiddenParked=" + KEPT_HIDDEN_PARKED.getAndSet(0L)
			+ " hiddenRebuildsOnEnable=" + HIDDEN_REBUILDS.getAndSet(0L)
			+ " writeQueueHighWater=" + WRITE_HIGH_WATER.getAndSet(0L)
			+ " shownQueueDropped=" + SHOWN_DROPPED.getAndSet(0L)
			+ " shownDroppedKept=" + SHOWN_DROPPED_KEPT.getAndSet(0L)
			+ " buildsFailed=" + BUILDS_FAILED.getAndSet(0L)
			+ " rebuildsFailedKept=" + REBUILDS_FAILED_KEPT.getAndSet(0L)
			+ " failureRequeueRebuilds=" + FAILURE_REQUEUE_REBUILDS.getAndSet(0L)
			+ " selfEntryRebuilds=" + SELF_ENTRY_REBUILDS.getAndSet(0L)
			+ " buildsNoSignal=" + BUILDS_NO_SIGNAL.getAndSet(0L)
			+ " busyStuckAtGiveUp=" + BUSY_STUCK.getAndSet(0L)
			+ " parentRebuildsWasted=" + WASTED.getAndSet(0L)
			+ " emptyWritesSkipped=" + EMPTY_WRITES_SKIPPED.getAndSet(0L)
			+ " retriesQueued=" + RETRIES_QUEUED.getAndSet(0L)
			+ " retriesCompleted=" + RETRIES_COMPLETED.getAndSet(0L)
			+ " retriesStopped=" + RETRIES_STOPPED.getAndSet(0L)
			+ " retryQueueHighWater=" + RETRY_HIGH_WATER.getAndSet(0L)
			+ " retryQueueDropped=" + RETRY_DROPPED.getAndSet(0L)
			+ " deepFinerFills=" + DEEP_FINER_FILLS.getAndSet(0L)
			+ " " + DhAncestorFill.partialStatsAndReset();
	}
}
