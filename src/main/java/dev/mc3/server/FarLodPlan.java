/*
 * Hands out packed column keys from a ring order in blocks of at most 2^18, so a large plan is
 * never materialised in one array. A caller polls ready() and, while it returns true, calls
 * take(). Once half of the current block is taken, take() submits the next block's build. ready()
 * swaps the finished block in once the current one runs dry. Moving the order out of rest while a
 * build is pending keeps at most one build in flight. Fields are unsynchronised; the executor only
 * works on the ring order handed to it.
 */
package dev.mc3.server;

import dev.mc3.Mc3;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.jetbrains.annotations.Nullable;

/**
 * A ring-ordered column plan streamed in blocks: the first block builds on the caller's thread,
 * and the next block is built on the executor once half of the current one has been taken.
 * At most one block build is in flight.
 */
final class FarLodPlan {

	/** Columns per plan block. */
	static final int BLOCK_COLUMNS = 1 << 18;

	/** Opt-in plan-build timing ({@code -Dmc3.farLodPlanDebug=true}). */
	static final boolean PLAN_DEBUG = Boolean.getBoolean("mc3.farLodPlanDebug");

	/**
	 * The order's full column count, known up front, rather than a sum of the block lengths seen
	 * so far.
	 */
	private final long total;
	/** Runs the later block builds. */
	private final Executor executor;

	/**
	 * Together with length and index this is the current block; only entries below length are
	 * valid.
	 */
	private long[] columns;
	private int length;
	private int index;
	@Nullable
	private FarLodRingOrder rest;
	/** The next block's build in flight. */
	@Nullable
	private CompletableFuture<Block> next;
	/**
	 * Counts takes across all blocks, so it compares directly against total.
	 */
	private long consumed;
	/** A block build failed or could not be submitted. */
	private boolean failed;

	/** One built block of columns, the order that continues it, and its build time. */
	record Block(
			long[] columns,
			int length,
			@Nullable FarLodRingOrder rest,
			long buildNanos) {
	}

	/** Build time of the first block; later blocks accumulate below. */
	private final long firstBuildNanos;
	/**
	 * Starts at 1 because the first block is built in the constructor.
	 */
	private long blockCount = 1L;
	private long blockBuildNanos;
	private long blockBuildMaxNanos;

	private FarLodPlan(long total, Block first, Executor executor) {
		this.total = total;
		this.executor = executor;
		this.columns = first.columns();
		this.length = first.length();
		this.rest = first.rest();
		this.firstBuildNanos = first.buildNanos();
	}

	/** An already-built plan over fixed columns. */
	static FarLodPlan of(long[] columns) {
		// With no rest, no later build is ever requested, and the inline executor is never used.
		return new FarLodPlan(columns.length, new Block(columns, columns.length, null, 0L), Runnable::run);
	}

	/** An empty plan marked as failed. */
	static FarLodPlan failedPlan() {
		FarLodPlan plan = of(new long[0]);
		plan.failed = true;
		return plan;
	}

	/** Builds a plan whose later blocks are built on the common pool. */
	static FarLodPlan build(int centreX, int centreZ, int viewRadius, double forwardX, double forwardZ, double laneWeight) {
		return build(centreX, centreZ, viewRadius, forwardX, forwardZ, laneWeight, ForkJoinPool.commonPool());
	}

	static FarLodPlan build(int centreX, int centreZ, int viewRadius, double forwardX, double forwardZ,
			double laneWeight, Executor executor) {
		FarLodRingOrder order = new FarLodRingOrder(centreX, centreZ, viewRadius, forwardX, forwardZ, laneWeight);
		return new FarLodPlan(order.total(), nextBlock(order), executor);
	}

	/**
	 * Fills a fresh block of at most {@link #BLOCK_COLUMNS} columns from the order, keeping the
	 * order as the rest only while it has more columns.
	 */
	private static Block nextBlock(FarLodRingOrder order) {
		long start = System.nanoTime();
		long leftover = order.total() - order.produced();
		// The cast cannot overflow because the minimum is at most 262144; a total of 600000 yields
		// blocks of 262144, 262144 and 75712.
		long[] block = new long[(int) Math.min(leftover, BLOCK_COLUMNS)];
		int filled = order.fill(block, 0, block.length);
		// The order is kept as rest only while it has columns left; finished() needs rest to
		// become null.
		return new Block(block, filled, order.hasNext() ? order : null, System.nanoTime() - start);
	}

	long total() {
		return this.total;
	}

	long consumed() {
		return this.consumed;
	}

	/**
	 * {@code true} when a column can be taken. Once the current block is exhausted, swaps in a
	 * finished next block, starts the next build if none is pending, and marks the plan failed
	 * when a build failed.
	 */
	boolean ready() {
		if (this.index < this.length) {
			return true;
		}
		CompletableFuture<Block> pending = this.next;
		if (pending == null) {
			// This covers a block that gave no takes, so take() never reached its halfway request.
			if (this.rest != null) {
				this.requestNext();
			}
			return false;
		}
		if (!pending.isDone()) {
			return false;
		}
		this.next = null;
		// rest was already cleared when the build was submitted, so a failed plan cannot finish,
		// and ready() keeps returning false.
		if (pending.isCompletedExceptionally()) {
			this.failed = true;
			Mc3.LOGGER.debug("Far LOD plan block build failed; a new plan is tried with the failed-plan back-off");
			return false;
		}
		Block built = pending.join();
		this.columns = built.columns();
		this.length = built.length();
		this.index = 0;
		this.rest = built.rest();
		this.blockCount++;
		this.blockBuildNanos += built.buildNanos();
		this.blockBuildMaxNanos = Math.max(this.blockBuildMaxNanos, built.buildNanos());
		// An empty built block returns false here; the next ready() call then requests a build
		// from its rest.
		return this.index < this.length;
	}

	long take() {
		long column = this.columns[this.index++];
		this.consumed++;
		// With a full block of 262144, the 131072nd take makes index reach length/2 and submits
		// the build, so it overlaps consumption of the second half.
		if (this.rest != null && this.next == null && this.index >= this.length / 2) {
			this.requestNext();
		}
		return column;
	}

	/** {@code true} once every block has been consumed; a failed plan is never finished. */
	boolean finished() {
		// All four conditions are needed: the current block is used up, no order remains, no build
		// is pending, and nothing failed.
		return !this.failed && this.index >= this.length && this.rest == null && this.next == null;
	}

	/** A block build failed or its executor rejected the work. */
	boolean failed() {
		return this.failed;
	}

	/** Hands the remaining ring order to the executor to build the next block. */
	private void requestNext() {
		FarLodRingOrder ring = this.rest;
		// Clearing rest before submitting stops take() and ready() from submitting twice, and
		// hands the order to the build task alone.
		this.rest = null;
		if (ring == null) {
			return;
		}
		try {
			this.next = CompletableFuture.supplyAsync(() -> FarLodPlan.nextBlock(ring), this.executor);
		} catch (RuntimeException rejected) {
			// A rejecting executor does not throw here: the failed future marks the plan failed in ready().
			this.next = CompletableFuture.failedFuture(rejected);
		}
	}

	long firstBuildNanos() {
		return this.firstBuildNanos;
	}

	long blockCount() {
		return this.blockCount;
	}

	long laterBuildNanos() {
		return this.blockBuildNanos;
	}

	long laterBuildMaxNanos() {
		return this.blockBuildMaxNanos;
	}
}
