/*
 * Answers a DH full-data section read that came back missing, empty or with empty columns, using
 * other stored sections. For a missing or empty section, fill finds the nearest stored ancestor
 * with sourceLevels, scales that ancestor's columns down with cut, and lays any stored finer
 * sections gathered by finer over the result with withFiner. It then moves the filled ground tops
 * towards the loaded neighbours' tops with blendBorders, blendCut and setGroundTop. For a section
 * with some empty columns, partial and partialEdge copy the section and give only its empty
 * columns the children's data. A Budget carries per-build state that finer reads: the read cap and
 * its per-child shares, and the root, side, hole mask and Fate, which each fill sets before its
 * search. The static counters are only bumped while DhSlabStats is on, and the *AndReset methods
 * read and zero them.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import dev.mc3.compat.dh.mixin.DhFullDataSourceProviderAccessor;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;
import java.util.function.LongUnaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Fills empty or partly empty {@linkplain FullDataSourceV2 DH full-data
 * sections}.
 * <p>
 * An empty section is answered from the nearest stored ancestor, cut down
 * to the section's columns, and from its stored finer children, which
 * replace the ancestor's data where they have any. The filled tops are then
 * blended into the loaded neighbours along the section's borders.
 * <p>
 * A partly empty section keeps its own columns; only its empty columns take
 * the data of its stored children.
 */
public final class DhAncestorFill
{
	/** {@code -Dmc3.dhAncestorFill}: anything but {@code off} means on. */
	static final boolean ENABLED = enabled(System.getProperty("mc3.dhAncestorFill"));

	/** Width of the blend band, in columns. */
	static final int BAND = 16;

	/** Never move a top further than this to meet a neighbour. */
	static final int MAX_SEAM_MOVE = 64;

	/** {@code width - 1} of a 64 column section. */
	static final int WIDTH_LESS_ONE = 63;

	/** Sections filled from a stored ancestor. */
	private static final AtomicLong FILLS = new AtomicLong();

	/** Sections with nothing stored at any level up: the section stays empty. */
	private static final AtomicLong NO_DATA_AT_ANY_LEVEL = new AtomicLong();

	/** {@code -Dmc3.dhFinerFill}: anything but {@code off} means on. */
	static final boolean FINER_ENABLED = enabled(System.getProperty("mc3.dhFinerFill"));

	/** Empty sections filled from their stored children. */
	private static final AtomicLong FINER_FILLS = new AtomicLong();

	/** Columns copied out of ancestors. */
	static final AtomicLong COLUMNS_CUT = new AtomicLong();

	/**
	 * @param value the property; {@code null} means on
	 * @return {@code false} only for {@code off}, case and surrounding blanks ignored
	 */
	static boolean enabled(@Nullable String value)
	{
		// A null property means on; only "off", in any case and with blanks trimmed, turns the
		// switch off, so " OFF " gives false and "no" gives true.
		return value == null || !"off".equalsIgnoreCase(value.trim());
	}

	/**
	 * Whether an assembled source should be offered to {@link #fill}.
	 *
	 * @param source the assembled source, or {@code null}
	 * @return {@code true} when filling is on and the source is missing or empty
	 */
	public static boolean needsFill(@Nullable FullDataSourceV2 source)
	{
		// Only a missing or empty source qualifies; a source with just some empty columns is
		// handled by the needsPartial checks instead.
		return ENABLED && (source == null || source.isEmpty);
	}

	/**
	 * @param pos        the section whose data is queried
	 * @param stored     whether DH's file holds this section
	 * @param parent     the level up from a section, {@link DhSectionPos#getParentPos} unless replaced
	 * @param maxLevels  how many levels up the walk may search
	 * @return 0 when {@code pos} is stored, {@code k} for the level up the first stored ancestor, -1 for none
	 */
	public static int sourceLevels(long pos, LongPredicate stored, LongUnaryOperator parent, int maxLevels)
	{
		// A stored pos answers 0 before any parent is computed, so fill then makes no ancestor cut
		// and relies on the finer search alone.
		if (stored.test(pos))
		{
			return 0;
		}

		long p = pos;
		// n is the number of levels walked, so maxLevels of 0 or less gives -1 for an unstored
		// pos. Example: pos at level 6 with topLevel 10 gives maxLevels 4; if the grandparent is
		// the first stored ancestor, the result is 2.
		for (int n = 1; n <= maxLevels; n++)
		{
			long up = parent.applyAsLong(p);
			// A parent equal to its child means the top of the tree was reached; returning -1 here
			// stops the walk from testing the same position over and over.
			if (up == p)
			{
				return -1;
			}
			p = up;
			if (stored.test(p))
			{
				return n;
			}
		}
		return -1;
	}

	/**
	 * The ancestor column a column of the filled section maps to.
	 *
	 * @param childColumn   the column inside the filled section
	 * @param childIndex    the filled section's coordinate on this axis
	 * @param ancestorIndex the ancestor's coordinate on this axis
	 * @param levels        how many levels up the ancestor stands
	 * @param width         the section width in columns
	 * @return the ancestor column in {@code 0..width-1}
	 */
	public static int sourceColumn(int childColumn, int childIndex, int ancestorIndex, int levels, int width)
	{
		// childIndex minus the ancestor's scaled index is the child's place among the 2^levels
		// sections along this axis, and each one spans width >> levels ancestor columns. Example
		// with width 64, levels 2, childIndex 13 and ancestorIndex 3: (13 - 12) * 16 = 16, plus 37
		// >> 2 = 9 for column 37, gives ancestor column 25.
		int offset = (childIndex - (ancestorIndex << levels)) * (width >> levels);
		return offset + (childColumn >> levels);
	}

	/**
	 * @param provider the DH data provider
	 * @param pos      the section whose empty read is about to be handed out
	 * @param got      the provider's result, {@code null} or empty
	 * @param topLevel the highest detail level the ancestor search may reach
	 * @return {@code got} untouched when nothing was found; otherwise a new
	 *         source cut from the ancestor and the finer children, blended
	 *         with the neighbours' tops ({@code got} is then closed)
	 */
	@Nullable
	public static FullDataSourceV2 fill(FullDataSourceProviderV2 provider, long pos, @Nullable FullDataSourceV2 got, int topLevel)
	{
		// No edge side, finer depth 1 by way of the shorter overloads, and a fresh budget of
		// READ_BUDGET reads.
		return fill(store(provider), pos, got, topLevel, FullDataSourceV2::createWithData, null);
	}

	@Nullable
	public static FullDataSourceV2 fill(FullDataSourceProviderV2 provider, long pos, @Nullable FullDataSourceV2 got, int topLevel, int finerDepth)
	{
		// Whole-section fill with the given finer depth and a fresh READ_BUDGET budget.
		return fill(store(provider), pos, got, topLevel, FullDataSourceV2::createWithData, null, finerDepth);
	}

	/** Edge fill: the cut keeps only the columns on {@code side}'s border. */
	@Nullable
	public static FullDataSourceV2 fillEdge(
			FullDataSourceProviderV2 provider,
			long pos,
			@Nullable FullDataSourceV2 got,
			int topLevel,
			EDhDirection side)
	{
		// Edge fill with finer depth 1 and a fresh budget.
		return fill(store(provider), pos, got, topLevel, FullDataSourceV2::createWithData, side);
	}

	/** Edge fill with a finer search depth and a shared read budget. */
	@Nullable
	public static FullDataSourceV2 fillEdge(
			FullDataSourceProviderV2 provider,
			long pos,
			@Nullable FullDataSourceV2 got,
			int topLevel,
			EDhDirection side,
			int finerDepth,
			Budget budget)
	{
		// The store is metered against the caller's budget, so several edge fills given the same
		// budget share one read count.
		return fill(store(provider, budget), pos, got, topLevel, FullDataSourceV2::createWithData, side, finerDepth, budget);
	}

	/** {@link #fill} with the source factory left open. */
	@Nullable
	static FullDataSourceV2 fill(Store store, long pos, @Nullable FullDataSourceV2 got, int topLevel, Creator creator)
	{
		// Defaults to no edge side.
		return fill(store, pos, got, topLevel, creator, null);
	}

	/** {@link #fill} with optional edge direction. */
	@Nullable
	static FullDataSourceV2 fill(
			Store store,
			long pos,
			@Nullable FullDataSourceV2 got,
			int topLevel,
			Creator creator,
			@Nullable EDhDirection side)
	{
		// Defaults to a finer search of direct children only.
		return fill(store, pos, got, topLevel, creator, side, 1);
	}

	@Nullable
	public static FullDataSourceV2 fill(FullDataSourceProviderV2 provider, long pos, @Nullable FullDataSourceV2 got, int topLevel, int finerDepth, Budget budget)
	{
		// Whole-section fill whose reads are counted against a budget the caller may share between
		// fills.
		return fill(store(provider, budget), pos, got, topLevel, FullDataSourceV2::createWithData, null, finerDepth, budget);
	}

	/** {@link #fill} with the number of levels the finer search goes down. */
	@Nullable
	static FullDataSourceV2 fill(Store store, long pos, @Nullable FullDataSourceV2 got, int topLevel, Creator creator, @Nullable EDhDirection side, int finerDepth)
	{
		// Each call through this overload gets its own budget, so its reads are not shared with
		// any other fill.
		return fill(store, pos, got, topLevel, creator, side, finerDepth, new Budget(READ_BUDGET));
	}

	/** {@link #fill} with the child reads capped by {@code budget}. */
	@Nullable
	static FullDataSourceV2 fill(Store store, long pos, @Nullable FullDataSourceV2 got, int topLevel, Creator creator, @Nullable EDhDirection side, int finerDepth, Budget budget)
	{
		// drawn is the source being built; once blending starts, the finally below closes it if
		// that step throws.
		FullDataSourceV2 drawn = null;
		FullDataSourceV2 below = null;
		try
		{
			// The walk stops at topLevel. A result of 0, meaning pos itself is stored, skips the
			// ancestor cut just as -1 (nothing stored up to topLevel) does.
			int levels = sourceLevels(pos, store::stored, DhSectionPos::getParentPos,
					topLevel - DhSectionPos.getDetailLevel(pos));
			// finer reads these budget fields: root anchors touchesEdge and the area tests, and
			// holeCells of -1 turns the hole filter off because the whole section is empty.
			budget.root = pos;
			budget.holeCells = -1L;
			// A Fate is only kept while stats are on; finer then records why each child gave
			// nothing.
			budget.fate = DhSlabStats.ENABLED ? new Fate(pos) : null;
			// The finer data is read first: when it exists, the ancestor cut
			// covers the whole section under it instead of only the edge.
			if (FINER_ENABLED && DhSectionPos.getDetailLevel(pos) < topLevel)
			{
				// The side is set only for the finer search so that it visits only children along
				// that border. The finally clears it again so later users of this budget are not
				// limited to the border.
				budget.side = side;
				try
				{
					// storedBelow answers each level with one cached range query, bounded by
					// finerDepth and, with a side, by the border row.
					below = finer(pos, storedBelow(store, pos, finerDepth, side, budget), store::get, finerDepth, null, budget);
				}
				finally
				{
					budget.side = null;
				}
				// Counts this budget's refusal once, however many fills share it.
				recordStop(budget);
			}
			// When finer data exists, the ancestor is cut over the whole section so the finer data
			// lands on a full grid, and the edge trim happens after blending. Without finer data,
			// only side's border is cut.
			EDhDirection cutSide = below == null ? side : null;

			if (levels > 0)
			{
				long ancestorPos = pos;
				// Reaches the ancestor sourceLevels found by taking the parent levels times.
				for (int n = 0; n < levels; n++)
				{
					ancestorPos = DhSectionPos.getParentPos(ancestorPos);
				}

				// get may still return null for a position reported stored; the fill then goes on
				// without a cut.
				FullDataSourceV2 ancestor = store.get(ancestorPos);
				if (ancestor != null)
				{
					try
					{
						if (!ancestor.isEmpty)
						{
							drawn = cut(ancestor, pos, levels, creator, cutSide);
							if (DhSlabStats.ENABLED)
							{
								FILLS.incrementAndGet();
							}
						}
					}
					finally
					{
						// The ancestor is closed whether or not it was empty and whether or not
						// the cut failed.
						ancestor.close();
					}
				}
			}

			if (below == null)
			{
				// Neither an ancestor cut nor finer data was found: got is handed back unchanged
				// and nothing new is opened.
				if (drawn == null)
				{
					// Only a search that found no stored ancestor at all is counted; a stored but
					// empty ancestor, or a stored pos, is not.
					if (levels < 0 && DhSlabStats.ENABLED)
					{
						NO_DATA_AT_ANY_LEVEL.incrementAndGet();
					}
					return got;
				}
			}
			else
			{
				// With no cut, withFiner returns below itself; otherwise it merges below into the
				// cut and closes below.
				drawn = withFiner(drawn, below);
				if (DhSlabStats.ENABLED)
				{
					FINER_FILLS.incrementAndGet();
					if (finerDepth > 1)
					{
						// Counted only when the search could reach more than one level down.
						DhParentRebuilds.deepFinerFill();
					}
				}
			}

			// done stays false if blending or trimming throws, so the finally closes drawn; the
			// exception then reaches the outer catch, which returns got.
			boolean done = false;
			try
			{
				// Move the filled tops towards the loaded neighbours' tops near the borders.
				blendBorders(store, drawn, pos, cutSide);
				// An edge read keeps only the columns on its side.
				if (below != null && side != null)
				{
					// Trimmed only when finer data made the cut whole; a cut made without finer
					// data already holds only side's columns.
					drawn.clearAllNonAdjData(side);
				}
				if (got != null)
				{
					// got is closed only once drawn is ready to replace it.
					got.close();
				}
				done = true;
			}
			finally
			{
				if (!done)
				{
					drawn.close();
				}
			}
			return drawn;
		}
		catch (RuntimeException failure)
		{
			// Any runtime failure during the fill falls back to the provider's own result; finer
			// data not yet handed to drawn is closed.
			if (below != null && drawn == null) below.close();
			return got;
		}
	}

	/**
	 * {@code -Dmc3.dhPartialFill}: anything but {@code off} means on. Fills
	 * the empty columns of a partly empty section from its stored children.
	 */
	public static final boolean PARTIAL_ENABLED = partialEnabled(System.getProperty("mc3.dhPartialFill"));

	/** The most levels the finer search goes down. */
	static final int MAX_DEPTH = 4;

	/** {@code -Dmc3.dhFinerDepth}: the finer search depth, clamped to {@code 1..MAX_DEPTH}. */
	public static final int FINER_DEPTH = depthOf(System.getProperty("mc3.dhFinerDepth"));

	/** Default stored-section reads available to one fill. */
	public static final int READ_BUDGET = 64;

	/** Sections whose empty columns were filled from their children. */
	private static final AtomicLong PARTIAL_FILLS = new AtomicLong();

	/** Quadrants whose holes a partial fill closed. */
	private static final AtomicLong PARTIAL_QUADS = new AtomicLong();

	/** Store reads made by normal and retry builds, with their time. */
	private static final AtomicLong NORMAL_READS = new AtomicLong();
	private static final AtomicLong NORMAL_NANOS = new AtomicLong();
	private static final AtomicLong RETRY_READS = new AtomicLong();
	private static final AtomicLong RETRY_NANOS = new AtomicLong();
	/**
	 * Largest number of store accesses seen in one build, summing its own and edge budgets, as
	 * Metered.count reports it.
	 */
	private static final AtomicLong BUILD_READS_MAX = new AtomicLong();
	/**
	 * The HOLE_ counters split the empty columns classify finds by their Fate code; HOLE_OTHER
	 * takes code 0.
	 */
	private static final AtomicLong HOLE_COLUMNS_LEFT = new AtomicLong();
	private static final AtomicLong HOLE_NO_DATA = new AtomicLong();
	private static final AtomicLong HOLE_STORED_EMPTY = new AtomicLong();
	private static final AtomicLong HOLE_CUT = new AtomicLong();
	private static final AtomicLong HOLE_BEYOND_DEPTH = new AtomicLong();
	private static final AtomicLong HOLE_OTHER = new AtomicLong();
	/**
	 * Bumped at most once per budget by recordStop.
	 */
	private static final AtomicLong BUDGET_HITS = new AtomicLong();
	/**
	 * Counted by noteBuildThread when a build runs on a thread named as the client's render
	 * thread.
	 */
	private static final AtomicLong FILLS_ON_RENDER_THREAD = new AtomicLong();

	/** Columns along the edge of one quadrant of a 64 column section. */
	private static final int HALF = WIDTH_LESS_ONE / 2 + 1;

	/** Reads reserved from each build budget. */
	static final int FORCED_PER_FILL = 5;

	/** Implemented by sources that report whether they were filled. */
	public interface Filled
	{
		boolean mc3$filled();
	}

	/**
	 * Stored-section reads, less a reserve, for one build. Finer fan-out
	 * shares {@code used}; {@code side} limits which children are searched.
	 */
	public static final class Budget
	{
		/**
		 * Total reads this budget stands for, including the reserve.
		 */
		final int limit;
		/**
		 * Part of limit that take never hands out, so at most limit - reserve reads are granted.
		 */
		final int reserve;
		/**
		 * Reads granted so far; recursive finer calls all add to this one count.
		 */
		int used;
		/**
		 * Range queries storedBelow made for this budget.
		 */
		int checks;
		/**
		 * Store calls counted by Metered, whether granted by take or not.
		 */
		int accesses;
		/**
		 * Set when take refused a stored child; read through stopped.
		 */
		boolean hit;
		/**
		 * Sends this budget's timing to the retry counters rather than the normal ones.
		 */
		boolean retry;
		/**
		 * The other budget of a BuildBudgets pair; buildAccesses adds its accesses.
		 */
		@Nullable Budget peer;
		/**
		 * Section the current fill is for; touchesEdge, the area tests and Fate measure children
		 * against it.
		 */
		long root;
		/**
		 * Mask of 8x8 blocks holding holes, from holeCells or edgeHoleCells; -1 means no filter.
		 */
		long holeCells = -1L;
		@Nullable Fate fate;
		/**
		 * Limits finer to children on this border of root while set; null means every child.
		 */
		@Nullable EDhDirection side;
		/**
		 * Keeps recordStop from counting the same budget twice.
		 */
		private boolean hitCounted;

		public Budget(int limit)
		{
			this(limit, 0);
		}

		Budget(int limit, int reserve)
		{
			this.limit = limit;
			this.reserve = reserve;
		}

		/** Accounts one stored-section read up to {@code ceiling}. */
		boolean take(int ceiling)
		{
			// ceiling is the share finer passes for the current child. Example: limit 64, reserve
			// 5 and no ceiling allow 59 reads; a ceiling of 15 refuses the read once used reaches
			// 15.
			if (this.used >= Math.min(ceiling, this.limit - this.reserve))
			{
				return false;
			}
			this.used++;
			return true;
		}

		/** Whether a read was refused for lack of budget. */
		public boolean stopped()
		{
			return this.hit;
		}

		/** Store accesses of this budget and its peer. */
		int buildAccesses()
		{
			// Sums both budgets of a build so BUILD_READS_MAX reflects the whole build.
			return this.accesses + (this.peer == null ? 0 : this.peer.accesses);
		}
	}

	/** Two budgets for one build, one for the section and one for its edges. */
	public static final class BuildBudgets
	{
		public final Budget own;
		public final Budget edge;
		final int depth;
		final int levelsToTop;

		public BuildBudgets()
		{
			// A normal build at MAX_DEPTH with no levels to the top.
			this(false, MAX_DEPTH, 0);
		}

		private BuildBudgets(boolean retry, int depth, int levelsToTop)
		{
			// worst is 4^depth, the number of sections depth levels below one section: 256 for
			// depth 4. A retry own budget then allows 256 + 5 reads, and a retry edge budget 4 *
			// 16 + 5 = 69, each with 5 held back. A normal build gives both 64 with 5 held back.
			int worst = 1 << (2 * depth);
			this.own = new Budget(retry ? worst + FORCED_PER_FILL : READ_BUDGET, FORCED_PER_FILL);
			this.edge = new Budget(retry ? 4 * (1 << depth) + FORCED_PER_FILL : READ_BUDGET, FORCED_PER_FILL);
			this.own.retry = retry;
			this.edge.retry = retry;
			// Linked both ways so each budget's buildAccesses counts the pair.
			this.own.peer = this.edge;
			this.edge.peer = this.own;
			this.depth = depth;
			this.levelsToTop = levelsToTop;
		}

		public static BuildBudgets forBuild(boolean retry, int depth, int levelsToTop)
		{
			// Depth is clamped to 1..MAX_DEPTH; levelsToTop is kept as given.
			return new BuildBudgets(retry, Math.max(1, Math.min(MAX_DEPTH, depth)), levelsToTop);
		}

		/** Most section positions one fill checks, including the section itself. */
		public int maxChecksPerFill()
		{
			// Example: 3 levels to the top and depth 4 give 3 + 1 + 4 = 8 positions.
			return this.levelsToTop + 1 + this.depth;
		}
	}

	/** Anything but {@code off} counts; no value means on. */
	static boolean partialEnabled(@Nullable String value)
	{
		// Same rule as enabled.
		return enabled(value);
	}

	/**
	 * @param value the property, unparsed
	 * @return the depth clamped to {@code 1..MAX_DEPTH}; unset or not a
	 *         number means {@link #MAX_DEPTH}
	 */
	static int depthOf(@Nullable String value)
	{
		if (value == null)
		{
			return MAX_DEPTH;
		}

		try
		{
			// Example: " 7 " clamps to 4 and "0" to 1; text that is not a number falls to the
			// catch.
			return Math.max(1, Math.min(MAX_DEPTH, Integer.parseInt(value.trim())));
		}
		catch (NumberFormatException failure)
		{
			return MAX_DEPTH;
		}
	}

	/**
	 * The depth one build uses.
	 *
	 * @param property  the configured depth
	 * @param requested the caller's depth
	 * @return the larger of the two, clamped to {@code 1..MAX_DEPTH}
	 */
	public static int buildDepth(int property, int requested)
	{
		// Example: property 2 with request 3 gives 3; request 9 gives 4; both 0 give 1.
		return Math.max(1, Math.min(MAX_DEPTH, Math.max(property, requested)));
	}

	private static boolean columnEmpty(@Nullable LongArrayList column)
	{
		// A null entry, and NO_COLUMN, both count as empty.
		return column == null || column.isEmpty();
	}

	/** @return the x offset of child {@code index} inside the parent's column grid */
	private static int childOffsetX(long pos, int index)
	{
		// A child's x is twice the parent's x or one more, so the difference is 0 or 1 and the
		// offset is 0 or HALF, which is 32.
		return (DhSectionPos.getX(DhSectionPos.getChildByIndex(pos, index)) - 2 * DhSectionPos.getX(pos)) * HALF;
	}

	/** @return the z offset of child {@code index} inside the parent's column grid */
	private static int childOffsetZ(long pos, int index)
	{
		return (DhSectionPos.getZ(DhSectionPos.getChildByIndex(pos, index)) - 2 * DhSectionPos.getZ(pos)) * HALF;
	}

	/** @return a bitmask of the quadrants holding at least one empty column */
	static int emptyQuadrants(FullDataSourceV2 source)
	{
		// Bit i stands for the quadrant covered by child i of the section, as getChildByIndex
		// numbers them.
		long pos = source.getPos();
		LongArrayList[] columns = source.dataPoints;
		int mask = 0;

		for (int index = 0; index < 4; index++)
		{
			int x0 = childOffsetX(pos, index);
			int z0 = childOffsetZ(pos, index);
			boolean hole = false;

			// The outer test ends the scan of a quadrant once the inner loop has found a hole and
			// broken out.
			for (int x = x0; x < x0 + HALF && !hole; x++)
			{
				for (int z = z0; z < z0 + HALF; z++)
				{
					if (columnEmpty(columns[FullDataSourceV2.relativePosToIndex(x, z)]))
					{
						hole = true;
						break;
					}
				}
			}

			if (hole)
			{
				mask |= 1 << index;
			}
		}

		return mask;
	}

	/**
	 * Counts every empty column, with no quadrant grouping.
	 */
	static int emptyColumns(FullDataSourceV2 source)
	{
		int count = 0;
		for (LongArrayList column : source.dataPoints)
		{
			if (columnEmpty(column))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * @return the 8x8 blocks holding an empty column, bit {@code (x / 8) * 8 + z / 8};
	 *         -1 for a missing or empty source
	 */
	public static long holeCells(@Nullable FullDataSourceV2 source)
	{
		// -1 is the value Budget.holeCells uses for no filter, so a missing or empty source lets
		// finer try every child.
		if (source == null || source.isEmpty)
		{
			return -1L;
		}
		long mask = 0L;
		int width = 64;
		for (int x = 0; x < width; x++)
		{
			for (int z = 0; z < width; z++)
			{
				if (columnEmpty(source.dataPoints[FullDataSourceV2.relativePosToIndex(x, z)]))
				{
					// The 64x64 grid maps onto 64 bits as an 8x8 grid of 8x8 blocks. Example:
					// column x 20, z 45 sets bit 2 * 8 + 5 = 21.
					mask |= 1L << ((x / 8) * 8 + z / 8);
				}
			}
		}
		return mask;
	}

	/** {@link #holeCells} limited to the columns on {@code side}'s border. */
	static long edgeHoleCells(FullDataSourceV2 source, EDhDirection side)
	{
		// Only the border row is scanned, so at most eight bits can be set, one per 8-column block
		// along that border.
		long mask = 0L;
		int width = 64;
		for (int x = 0; x < width; x++)
		{
			for (int z = 0; z < width; z++)
			{
				if (onEdge(x, z, side, width)
					&& columnEmpty(source.dataPoints[FullDataSourceV2.relativePosToIndex(x, z)]))
				{
					mask |= 1L << ((x / 8) * 8 + z / 8);
				}
			}
		}
		return mask;
	}

	/** Whether {@code node} lies on {@code root}'s border on {@code side}. */
	static boolean touchesEdge(long root, long node, EDhDirection side)
	{
		// levels is how far node lies below root; a node at or above root's level passes.
		int levels = DhSectionPos.getDetailLevel(root) - DhSectionPos.getDetailLevel(node);
		if (levels <= 0)
		{
			return true;
		}
		if (side.normal.x != 0)
		{
			// local is node's place among the 2^levels sections across root on x. Example: root x
			// 5 and levels 2 put node x 23 at 23 - 20 = 3 = 2^2 - 1, on the east border.
			int local = DhSectionPos.getX(node) - (DhSectionPos.getX(root) << levels);
			return local == (side.normal.x < 0 ? 0 : (1 << levels) - 1);
		}
		int local = DhSectionPos.getZ(node) - (DhSectionPos.getZ(root) << levels);
		return local == (side.normal.z < 0 ? 0 : (1 << levels) - 1);
	}

	/**
	 * Whether a position below {@code pos}, at most {@code depth} levels down,
	 * is stored; each level is looked up once with one range query.
	 */
	static LongPredicate storedBelow(
		Store store, long pos, int depth, @Nullable EDhDirection side, @Nullable Budget budget)
	{
		// The predicate keeps level, x, z and its per-level cache, so one predicate serves a
		// single fill's whole search.
		int level = DhSectionPos.getDetailLevel(pos);
		int x = DhSectionPos.getX(pos);
		int z = DhSectionPos.getZ(pos);
		// Slot k caches the positions found k levels down; slot 0 is never used.
		LongOpenHashSet[] found = new LongOpenHashSet[Math.max(depth, 0) + 1];
		return node ->
		{
			int k = level - DhSectionPos.getDetailLevel(node);
			// Positions that are not 1 to depth levels down, or that lie below level 6, are never
			// reported stored and cause no query.
			if (k < 1 || k > depth || level - k < 6)
			{
				return false;
			}
			LongOpenHashSet atLevel = found[k];
			if (atLevel == null)
			{
				// The range covers every section k levels below pos: pos x 3 with k 2 spans x 12
				// up to but not including 16.
				int minX = x << k;
				int maxX = (x + 1) << k;
				int minZ = z << k;
				int maxZ = (z + 1) << k;
				// With a side, query only the row along that border.
				if (side != null && side.normal.x != 0)
				{
					if (side.normal.x < 0)
					{
						maxX = minX + 1;
					}
					else
					{
						minX = maxX - 1;
					}
				}
				else if (side != null)
				{
					if (side.normal.z < 0)
					{
						maxZ = minZ + 1;
					}
					else
					{
						minZ = maxZ - 1;
					}
				}
				if (budget != null)
				{
					// One check per level, since each level is queried once.
					budget.checks++;
				}
				// The first lookup at a level fetches the whole range; later lookups at that level
				// use the cached set.
				atLevel = new LongOpenHashSet(
					store.storedRange((byte) (level - k), minX, minZ, maxX, maxZ));
				found[k] = atLevel;
			}
			return atLevel.contains(node);
		};
	}

	/** @return a bitmask of the quadrants holding an empty column on {@code side}'s border */
	static int emptyEdgeQuadrants(FullDataSourceV2 source, EDhDirection side)
	{
		// Only quadrants whose columns include the border row are scanned; the rest are skipped by
		// continue.
		long pos = source.getPos();
		int width = 64;
		int mask = 0;
		for (int index = 0; index < 4; index++)
		{
			int x0 = childOffsetX(pos, index);
			int z0 = childOffsetZ(pos, index);
			boolean hole = false;
			if (side.normal.x != 0)
			{
				// The border column is x 0 for a west side and 63 for an east side; quadrants not
				// holding it are skipped.
				int x = side.normal.x < 0 ? 0 : width - 1;
				if (x < x0 || x >= x0 + HALF)
				{
					continue;
				}
				for (int z = z0; z < z0 + HALF && !hole; z++)
				{
					hole = columnEmpty(source.dataPoints[
						FullDataSourceV2.relativePosToIndex(x, z)]);
				}
			}
			else
			{
				int z = side.normal.z < 0 ? 0 : width - 1;
				if (z < z0 || z >= z0 + HALF)
				{
					continue;
				}
				for (int x = x0; x < x0 + HALF && !hole; x++)
				{
					hole = columnEmpty(source.dataPoints[
						FullDataSourceV2.relativePosToIndex(x, z)]);
				}
			}
			if (hole)
			{
				mask |= 1 << index;
			}
		}
		return mask;
	}

	/** Levels above the lowest section level and below the top. */
	private static boolean partialLevel(long pos, int topLevel)
	{
		// Level 6 is the lowest level the search treats as having data, so a section at level 6
		// has no children to search, and one at topLevel or above is outside the fill.
		int level = DhSectionPos.getDetailLevel(pos);
		return level > 6 && level < topLevel;
	}

	/** Whether {@code source} has empty columns a partial fill should try. */
	static boolean needsPartial(@Nullable FullDataSourceV2 source, long pos, int topLevel, boolean on)
	{
		// Only a non-empty source with at least one holed quadrant qualifies; fully empty sources
		// are left to fill.
		return on
			&& source != null
			&& !source.isEmpty
			&& partialLevel(pos, topLevel)
			&& emptyQuadrants(source) != 0;
	}

	/** {@link #needsPartial} with the configured switches. */
	public static boolean needsPartial(@Nullable FullDataSourceV2 source, long pos, int topLevel)
	{
		// The partial fill needs all three switches: ancestor fill, finer fill and partial fill.
		return ENABLED && FINER_ENABLED && needsPartial(source, pos, topLevel, PARTIAL_ENABLED);
	}

	/** Whether an edge read has empty columns on its border a partial fill should try. */
	public static boolean needsPartialEdge(
		@Nullable FullDataSourceV2 got, long pos, int topLevel, EDhDirection side)
	{
		// Like needsPartial, but holes count only on side's border row.
		return ENABLED
			&& FINER_ENABLED
			&& PARTIAL_ENABLED
			&& got != null
			&& !got.isEmpty
			&& partialLevel(pos, topLevel)
			&& emptyEdgeQuadrants(got, side) != 0;
	}

	/** Whether a non-empty {@code drawn} still has empty columns. */
	public static boolean holes(@Nullable FullDataSourceV2 drawn, long pos, int topLevel)
	{
		// Used on a fill's result: any empty column left at a partial level counts.
		return drawn != null
			&& !drawn.isEmpty
			&& partialLevel(pos, topLevel)
			&& emptyColumns(drawn) != 0;
	}

	/** Whether {@code name} is the client's render thread. */
	static boolean isRenderThread(@Nullable String name)
	{
		// Names are compared exactly.
		return "Render thread".equals(name) || "Client thread".equals(name);
	}

	public static void noteBuildThread()
	{
		// Counts only while stats are on.
		if (DhSlabStats.ENABLED && isRenderThread(Thread.currentThread().getName()))
		{
			FILLS_ON_RENDER_THREAD.incrementAndGet();
		}
	}

	/** Counts a budget stop once per budget. */
	private static void recordStop(Budget budget)
	{
		// hitCounted keeps a budget shared by several fills from being counted once per fill.
		if (DhSlabStats.ENABLED && budget.hit && !budget.hitCounted)
		{
			budget.hitCounted = true;
			BUDGET_HITS.incrementAndGet();
		}
	}

	/** Counts the empty columns left in {@code drawn} by the reason recorded in {@code fate}. */
	private static void classify(@Nullable Fate fate, FullDataSourceV2 drawn, boolean cutUsed)
	{
		// Counting only happens with stats on, so the column scan costs nothing otherwise.
		if (!DhSlabStats.ENABLED)
		{
			return;
		}
		long total = 0L;
		long[] by = new long[5];
		for (int i = 0; i < drawn.dataPoints.length; i++)
		{
			if (columnEmpty(drawn.dataPoints[i]))
			{
				total++;
				// Without a Fate every empty column is code 0.
				byte code = fate == null ? (byte) 0 : fate.codes[i];
				// With cutUsed, columns no search explained are put down to the ancestor cut.
				if (code == 0 && cutUsed)
				{
					code = Fate.CUT;
				}
				by[code]++;
			}
		}
		// Every empty column adds to the total, whatever its reason.
		HOLE_COLUMNS_LEFT.addAndGet(total);
		HOLE_OTHER.addAndGet(by[0]);
		HOLE_NO_DATA.addAndGet(by[Fate.NO_DATA]);
		HOLE_STORED_EMPTY.addAndGet(by[Fate.STORED_EMPTY]);
		HOLE_BEYOND_DEPTH.addAndGet(by[Fate.BEYOND]);
		HOLE_CUT.addAndGet(by[Fate.CUT]);
	}

	/** Why each column of a fill could not be answered; 0 means unknown. */
	static final class Fate
	{
		/** Not stored, at the lowest section level. */
		static final byte NO_DATA = 1;
		/** Stored, but empty. */
		static final byte STORED_EMPTY = 2;
		/** Not stored, and below the search depth. */
		static final byte BEYOND = 3;
		/** Left to the ancestor cut. */
		static final byte CUT = 4;

		/**
		 * The section whose columns the codes index.
		 */
		final long root;
		/**
		 * One reason per column of a 64x64 section, indexed by relativePosToIndex.
		 */
		final byte[] codes = new byte[4096];

		Fate(long root)
		{
			this.root = root;
		}

		/** Marks the columns {@code node} covers that have no reason yet. */
		void mark(long node, byte code)
		{
			// A node at or above root's level covers no marked area.
			int levels = DhSectionPos.getDetailLevel(this.root) - DhSectionPos.getDetailLevel(node);
			if (levels <= 0)
			{
				return;
			}
			// The node's area is 64 >> levels columns wide, never less than 1. Example: levels 2
			// gives 16 columns starting at the node's local index times 16.
			int width = 64 >> Math.min(levels, 6);
			int x0 = (DhSectionPos.getX(node) - (DhSectionPos.getX(this.root) << levels)) * width;
			int z0 = (DhSectionPos.getZ(node) - (DhSectionPos.getZ(this.root) << levels)) * width;
			for (int x = x0; x < x0 + width; x++)
			{
				for (int z = z0; z < z0 + width; z++)
				{
					int i = FullDataSourceV2.relativePosToIndex(x, z);
					// The first reason recorded wins; later marks leave it.
					if (this.codes[i] == 0)
					{
						this.codes[i] = code;
					}
				}
			}
		}
	}

	/** The partial fill's counters as one line, reset on read. */
	public static String partialStatsAndReset()
	{
		// Nanoseconds over 100 000 give tenths of a millisecond: 12 345 678 ns gives 123 tenths,
		// printed as 12.3.
		long normalTenths = NORMAL_NANOS.getAndSet(0L) / 100_000L;
		long retryTenths = RETRY_NANOS.getAndSet(0L) / 100_000L;
		// Each counter is zeroed as it is read, so each line covers the time since the previous
		// call.
		return "partialFills=" + PARTIAL_FILLS.getAndSet(0L)
			+ " partialFillQuads=" + PARTIAL_QUADS.getAndSet(0L)
			+ " holeColumnsLeft=" + HOLE_COLUMNS_LEFT.getAndSet(0L)
			+ " holeColsNoData=" + HOLE_NO_DATA.getAndSet(0L)
			+ " holeColsStoredEmpty=" + HOLE_STORED_EMPTY.getAndSet(0L)
			+ " holeColsCut=" + HOLE_CUT.getAndSet(0L)
			+ " holeColsBeyondDepth=" + HOLE_BEYOND_DEPTH.getAndSet(0L)
			+ " holeColsOther=" + HOLE_OTHER.getAndSet(0L)
			+ " normalReads=" + NORMAL_READS.getAndSet(0L)
			+ " normalReadMs=" + (normalTenths / 10L) + "." + (normalTenths % 10L)
			+ " retryReads=" + RETRY_READS.getAndSet(0L)
			+ " retryReadMs=" + (retryTenths / 10L) + "." + (retryTenths % 10L)
			+ " buildReadsMax=" + BUILD_READS_MAX.getAndSet(0L)
			+ " readBudgetHits=" + BUDGET_HITS.getAndSet(0L)
			+ " fillsOnRenderThread=" + FILLS_ON_RENDER_THREAD.getAndSet(0L);
	}

	/**
	 * @return {@code own} untouched when nothing was filled; otherwise a copy
	 *         of {@code own} whose empty columns hold the stored children's data
	 */
	static FullDataSourceV2 partial(Store store, long pos, FullDataSourceV2 own, int topLevel, int depth, Budget budget)
	{
		try
		{
			// No holed quadrant means no search and no reads.
			int mask = emptyQuadrants(own);
			if (mask == 0)
			{
				return own;
			}

			// partialEdge sets budget.side; for a whole-section partial it is null.
			EDhDirection side = budget.side;
			budget.root = pos;
			// The hole mask lets finer skip children whose area has no empty column, counting only
			// border holes for an edge read.
			budget.holeCells = side == null ? holeCells(own) : edgeHoleCells(own, side);
			budget.fate = DhSlabStats.ENABLED ? new Fate(pos) : null;
			FullDataSourceV2 below = finer(pos, storedBelow(store, pos, depth, side, budget), store::get, depth, null, budget);
			recordStop(budget);
			// No child data: own is returned and its holes are counted with their reasons.
			if (below == null)
			{
				classify(budget.fate, own, false);
				return own;
			}

			// Only the columns empty in own take the children's data.
			FullDataSourceV2 masked = null;
			FullDataSourceV2 base = null;
			try
			{
				// masked keeps the children's data only where own is empty; every other column is
				// NO_COLUMN.
				masked = copyColumns(below, pos, i -> columnEmpty(own.dataPoints[i]));
				// The children held nothing for own's holes: both sources are closed and own is
				// kept.
				if (masked.isEmpty)
				{
					below.close();
					masked.close();
					classify(budget.fate, own, false);
					return own;
				}
				// Nulled after closing so the catch below does not close it a second time.
				below.close();
				below = null;

				// base is a full copy of own, so own itself is not changed; the caller decides
				// when to close own.
				base = copyColumns(own, pos, i -> true);
				// withFiner merges masked into base and closes masked; the result owns base, so
				// both are nulled to keep the catch from closing them.
				FullDataSourceV2 merged = withFiner(base, masked);
				masked = null;
				base = null;
				if (DhSlabStats.ENABLED)
				{
					PARTIAL_FILLS.incrementAndGet();
					// Quadrants closed equals holed quadrants before minus holed quadrants after
					// the merge.
					PARTIAL_QUADS.addAndGet(
						Integer.bitCount(mask) - Integer.bitCount(emptyQuadrants(merged)));
					classify(budget.fate, merged, false);
				}
				return merged;
			}
			catch (RuntimeException failure)
			{
				// A failure closes whatever this method still owns, and own is returned.
				if (base != null)
				{
					base.close();
				}
				if (masked != null)
				{
					masked.close();
				}
				if (below != null)
				{
					below.close();
				}
			}
			return own;
		}
		catch (RuntimeException failure)
		{
			return own;
		}
	}

	/** A copy of {@code source} keeping only the columns {@code keep} marks. */
	private static FullDataSourceV2 copyColumns(
		FullDataSourceV2 source,
		long pos,
		IntPredicate keep)
	{
		int width = 64;
		LongArrayList[] columns = new LongArrayList[width * width];
		byte[] steps = new byte[width * width];
		byte[] compression = new byte[width * width];
		for (int i = 0; i < columns.length; i++)
		{
			if (keep.test(i))
			{
				// Kept null columns become NO_COLUMN; columns not kept are NO_COLUMN with
				// generation step and compression left 0.
				columns[i] = source.dataPoints[i] == null ? NO_COLUMN : source.dataPoints[i];
				steps[i] = source.columnGenerationSteps.getByte(i);
				compression[i] = source.columnWorldCompressionMode.getByte(i);
			}
			else
			{
				columns[i] = NO_COLUMN;
			}
		}
		// The copy's id map is built for pos from the source's map.
		FullDataPointIdMap mapping = new FullDataPointIdMap(pos);
		mapping.addAll(source.mapping);
		return FullDataSourceV2.createWithData(pos, mapping, columns, steps, compression);
	}

	/** Partial fill through the provider; closes {@code own} when a new source is returned. */
	public static FullDataSourceV2 fillPartial(
		FullDataSourceProviderV2 provider, long pos, FullDataSourceV2 own, int topLevel, int depth, Budget budget)
	{
		// The store is metered against the budget when stats are on.
		FullDataSourceV2 drawn = partial(store(provider, budget), pos, own, topLevel, depth, budget);
		if (drawn != own)
		{
			// own is closed only when a new source replaces it.
			own.close();
		}
		return drawn;
	}

	/** Partial fill for an edge read: fills the whole section, then keeps only {@code side}'s columns. */
	static FullDataSourceV2 partialEdge(Store store, long pos, FullDataSourceV2 got, int topLevel,
		EDhDirection side, int depth, Budget budget)
	{
		try
		{
			// No hole on side's border: no reads are made.
			if (emptyEdgeQuadrants(got, side) == 0)
			{
				return got;
			}

			// The whole stored section is read so the partial fill works on its full columns; the
			// result is trimmed to the border afterwards.
			FullDataSourceV2 whole = store.get(pos);
			if (whole == null)
			{
				return got;
			}
			try
			{
				// With the side set, partial searches only children on that border and takes its
				// hole mask from the border row; the finally clears the side again.
				budget.side = side;
				FullDataSourceV2 filled;
				try
				{
					filled = partial(store, pos, whole, topLevel, depth, budget);
				}
				finally
				{
					budget.side = null;
				}
				// partial returns its input when nothing was filled, and got is then kept.
				if (filled == whole)
				{
					return got;
				}
				try
				{
					// Only side's border columns are kept; if the trim throws, filled is closed
					// and got is kept.
					filled.clearAllNonAdjData(side);
				}
				catch (RuntimeException failure)
				{
					filled.close();
					return got;
				}
				// got is closed only when filled replaces it.
				got.close();
				return filled;
			}
			finally
			{
				// whole is closed on every path; a filled result is a separate source built by
				// copyColumns.
				whole.close();
			}
		}
		catch (RuntimeException failure)
		{
			return got;
		}
	}

	/** Edge partial fill through the provider. */
	public static FullDataSourceV2 fillPartialEdge(FullDataSourceV2 got, FullDataSourceProviderV2 provider,
		long pos, int topLevel, EDhDirection side, int depth, Budget budget)
	{
		return partialEdge(store(provider, budget), pos, got, topLevel, side, depth, budget);
	}

	/** The stored-section lookups the fills read through. */
	interface Store extends FullDataSourceV2Reader
	{
		/**
		 * Whether DH holds a section at pos.
		 */
		boolean stored(long pos);

		@Nullable FullDataSourceV2 get(long pos);

		/** Stored positions of one level in {@code [minX, maxX) x [minZ, maxZ)}. */
		default Set<Long> storedRange(byte level, int minX, int minZ, int maxX, int maxZ)
		{
			// The default probes each position with stored, one call per position in the range.
			Set<Long> found = new HashSet<>();
			for (int x = minX; x < maxX; x++)
			{
				for (int z = minZ; z < maxZ; z++)
				{
					long pos = DhSectionPos.encode(level, x, z);
					if (this.stored(pos))
					{
						found.add(pos);
					}
				}
			}
			return found;
		}
	}

	/** The provider-backed store, counting its reads against {@code budget} when stats are on. */
	static Store store(FullDataSourceProviderV2 provider, @Nullable Budget budget)
	{
		// The metered wrapper is only added when a budget is given and stats are on.
		return metered(store(provider), budget);
	}

	static Store metered(Store inner, @Nullable Budget budget)
	{
		// An already metered store is not wrapped again, so no read is counted twice.
		if (budget == null || !DhSlabStats.ENABLED || inner instanceof Metered)
		{
			return inner;
		}
		return new Metered(inner, budget);
	}

	/** Counts and times every store read. */
	private static final class Metered implements Store
	{
		private final Store inner;
		private final Budget budget;

		Metered(Store inner, Budget budget)
		{
			this.inner = inner;
			this.budget = budget;
		}

		private void count(long start)
		{
			// Every store call counts, even one take refused, since take runs only before get.
			this.budget.accesses++;
			long nanos = System.nanoTime() - start;
			(this.budget.retry ? RETRY_READS : NORMAL_READS).incrementAndGet();
			(this.budget.retry ? RETRY_NANOS : NORMAL_NANOS).addAndGet(nanos);
			// The largest pair total seen is kept.
			long total = this.budget.buildAccesses();
			BUILD_READS_MAX.accumulateAndGet(total, Math::max);
		}

		@Override
		public boolean stored(long pos)
		{
			long start = System.nanoTime();
			// Counted in finally, so a read that throws is still counted and timed.
			try
			{
				return this.inner.stored(pos);
			}
			finally
			{
				this.count(start);
			}
		}

		@Override
		public Set<Long> storedRange(byte level, int minX, int minZ, int maxX, int maxZ)
		{
			long start = System.nanoTime();
			try
			{
				return this.inner.storedRange(level, minX, minZ, maxX, maxZ);
			}
			finally
			{
				this.count(start);
			}
		}

		@Override
		@Nullable
		public FullDataSourceV2 get(long pos)
		{
			long start = System.nanoTime();
			try
			{
				return this.inner.get(pos);
			}
			finally
			{
				this.count(start);
			}
		}

		@Override
		@Nullable
		public FullDataSourceV2 edge(long pos, EDhDirection side)
		{
			long start = System.nanoTime();
			try
			{
				return this.inner.edge(pos, side);
			}
			finally
			{
				this.count(start);
			}
		}

		@Override
		public Blocks blocks(FullDataPointIdMap mapping)
		{
			// Building a classification makes no store read, so it is not counted.
			return this.inner.blocks(mapping);
		}
	}

	/** Timestamps of the stored positions in a range, keyed by position. */
	@FunctionalInterface
	interface RangeLookup
	{
		Map<Long, Long> timestamps(byte level, int minX, int minZ, int maxX, int maxZ);
	}

	/** Creates a source from its columns. */
	@FunctionalInterface
	interface Creator
	{
		FullDataSourceV2 create(
			long sectionPos, FullDataPointIdMap mapping,
			LongArrayList[] dataPoints, byte[] steps, byte[] compression);
	}

	/** Stored positions in a range; none after shutdown or without an answer. */
	static Set<Long> storedRange(
		RangeLookup repo,
		BooleanSupplier shutDown,
		byte level, int minX, int minZ, int maxX, int maxZ)
	{
		// After shutdown no query is made and nothing counts as stored.
		if (shutDown.getAsBoolean())
		{
			return Set.of();
		}
		Map<Long, Long> found = repo.timestamps(level, minX, minZ, maxX, maxZ);
		// A null answer counts as nothing stored; otherwise the positions are the map's keys.
		return found == null ? Set.of() : found.keySet();
	}

	/** The provider-backed store. */
	static Store store(FullDataSourceProviderV2 provider)
	{
		return new Store()
		{
			@Override
			public boolean stored(long pos)
			{
				// A section counts as stored when the provider has a timestamp for it.
				return provider.getTimestampForPos(pos) != null;
			}

			@Override
			public Set<Long> storedRange(
				byte level,
				int minX,
				int minZ,
				int maxX,
				int maxZ)
			{
				// Shutdown is read through the mixin accessor; a provider without it never counts
				// as shut down.
				return DhAncestorFill.storedRange(
					provider.repo::getTimestampsForRange,
					() -> provider instanceof DhFullDataSourceProviderAccessor access
							&& access.mc3$isShutdownRef().get(),
					level, minX, minZ, maxX, maxZ);
			}

			@Override
			@Nullable
			public FullDataSourceV2 get(long pos)
			{
				return provider.get(pos);
			}

			@Override
			@Nullable
			public FullDataSourceV2 edge(long pos, EDhDirection side)
			{
				// Reads the section at pos as an edge read for side, as the blend needs.
				return provider.getAdjForDirection(pos, side);
			}
		};
	}

	/** Stand-in for a missing column. */
	private static final LongArrayList NO_COLUMN = new LongArrayList();

	/**
	 * The data of the stored children of {@code pos}, merged into one source.
	 *
	 * @param pos    the section whose columns are built
	 * @param stored whether a child is stored
	 * @param reader reads a stored child
	 * @return the merged source at {@code pos}, or {@code null} when nothing was found
	 */
	@Nullable
	static FullDataSourceV2 finer(long pos, LongPredicate stored, LongFunction<FullDataSourceV2> reader)
	{
		// Depth 1 looks at direct children only.
		return finer(pos, stored, reader, 1);
	}

	/**
	 * @param depth how many levels down to search: a child that is not
	 *        stored is searched through its own children
	 */
	@Nullable
	static FullDataSourceV2 finer(long pos, LongPredicate stored, LongFunction<FullDataSourceV2> reader, int depth)
	{
		// No child filter and no budget: every stored child is read.
		return finer(pos, stored, reader, depth, null, null);
	}

	/**
	 * @param only   only these direct children take part; {@code null} for all
	 * @param budget the read cap, edge and hole limits of the current fill
	 */
	@Nullable
	static FullDataSourceV2 finer(
		long pos, LongPredicate stored, LongFunction<FullDataSourceV2> reader, int depth,
		@Nullable LongPredicate only, @Nullable Budget budget)
	{
		// The top call has no ceiling and splits the budget among its children.
		return finer(pos, stored, reader, depth, only, budget, Integer.MAX_VALUE, true);
	}

	@Nullable
	private static FullDataSourceV2 finer(
		long pos, LongPredicate stored, LongFunction<FullDataSourceV2> reader, int depth,
		@Nullable LongPredicate only, @Nullable Budget budget, int ceiling, boolean split)
	{
		// Sections at level 6 or below have no children to search.
		if (DhSectionPos.getDetailLevel(pos) <= 6)
		{
			return null;
		}

		// Holds the merge target, created at pos only when some data arrives.
		FullDataSourceV2[] merged = {null};
		long[] children = new long[4];
		int n = 0;
		// A child is kept when it passes the only filter, lies on the budget's border side if one
		// is set, and its area shares a bit with the hole mask if that is set.
		for (int index = 0; index < 4; index++)
		{
			long child = DhSectionPos.getChildByIndex(pos, index);
			if ((only == null || only.test(child))
				&& (budget == null || budget.side == null
					|| touchesEdge(budget.root, child, budget.side))
				// Skip children whose area holds none of the known holes.
				&& (budget == null || budget.holeCells == -1L
					|| (budget.holeCells & DhParentRebuilds.areaCells(budget.root, child)) != 0L))
			{
				children[n++] = child;
			}
		}

		Fate fate = budget == null ? null : budget.fate;
		for (int k = 0; k < n; k++)
		{
			long child = children[k];
			int share = ceiling;
			// The share is a ceiling on used, not a count of reads, so reads a child leaves unused
			// stay for later children.
			if (budget != null && split)
			{
				// Each child may use an equal share of what remains; a share a
				// child leaves unused stays for the rest.
				int top = Math.min(ceiling, budget.limit - budget.reserve);
				int left = Math.max(0, top - budget.used);
				share = budget.used + (left + (n - k) - 1) / (n - k);
			}
			// An unstored child is explained as no data at level 6 or below. Above that it is
			// searched through its own children while depth remains, or marked beyond depth.
			if (!stored.test(child))
			{
				if (DhSectionPos.getDetailLevel(child) <= 6)
				{
					if (fate != null)
					{
						fate.mark(child, Fate.NO_DATA);
					}
					continue;
				}
				if (depth > 1)
				{
					// The deeper call keeps this child's share as its ceiling and does not split
					// it again, so the grandchildren draw on the share in order.
					FullDataSourceV2 deeper = finer(child, stored, reader, depth - 1, null, budget, share, false);
					if (deeper != null)
					{
						try
						{
							if (merged[0] == null)
							{
								// The merge target lives at pos, so data from every level is
								// merged onto the parent's grid.
								merged[0] = FullDataSourceV2.createEmpty(pos);
							}
							merged[0].updateFromDataSource(deeper);
						}
						finally
						{
							// The deeper result is closed once merged.
							deeper.close();
						}
					}
				}
				else if (fate != null)
				{
					fate.mark(child, Fate.BEYOND);
				}
				continue;
			}

			// Stored, but the budget is spent: leave it for a later read.
			if (budget != null && !budget.take(share))
			{
				budget.hit = true;
				continue;
			}

			FullDataSourceV2 source = reader.apply(child);
			if (source == null)
			{
				// A null read is skipped with no reason recorded.
				continue;
			}
			try
			{
				if (!source.isEmpty)
				{
					if (merged[0] == null)
					{
						merged[0] = FullDataSourceV2.createEmpty(pos);
					}
					merged[0].updateFromDataSource(source);
				}
				else if (fate != null)
				{
					fate.mark(child, Fate.STORED_EMPTY);
				}
			}
			finally
			{
				// Every child read is closed after merging.
				source.close();
			}
		}

		// A target that stayed empty after merging is closed, and the caller gets null as for no
		// data.
		if (merged[0] != null && merged[0].isEmpty)
		{
			merged[0].close();
			return null;
		}
		return merged[0];
	}

	/**
	 * Merges the finer data over the cut.
	 *
	 * @param cut   the ancestor cut, or {@code null}; returned with {@code below} merged in
	 * @param below the {@link #finer} data; returned when {@code cut} is
	 *              {@code null}, otherwise closed here
	 */
	static FullDataSourceV2 withFiner(@Nullable FullDataSourceV2 cut, FullDataSourceV2 below)
	{
		// With no cut, below itself becomes the result and stays open.
		if (cut == null)
		{
			return below;
		}
		// Finer data is merged last, so it lands over the coarser ancestor columns.
		cut.updateFromDataSource(below);
		below.close();
		return cut;
	}

	public static long finerFillsAndReset()
	{
		return FINER_FILLS.getAndSet(0L);
	}

	/**
	 * Cuts {@code pos}'s columns out of the stored {@code ancestor}, which
	 * stands {@code levels} levels further up.
	 */
	static FullDataSourceV2 cut(FullDataSourceV2 ancestor, long pos, int levels)
	{
		return cut(ancestor, pos, levels, FullDataSourceV2::createWithData, null);
	}

	static FullDataSourceV2 cut(FullDataSourceV2 ancestor, long pos, int levels, Creator creator)
	{
		return cut(ancestor, pos, levels, creator, null);
	}

	/**
	 * Cuts {@code pos}'s columns out of the stored {@code ancestor}; with a
	 * {@code side}, only the columns on that border are copied.
	 */
	static FullDataSourceV2 cut(
		FullDataSourceV2 ancestor,
		long pos,
		int levels,
		Creator creator,
		@Nullable EDhDirection side)
	{
		// Sections are 64 columns wide here, matching the 4096 entries the index arrays hold.
		int width = 64;

		int childX = DhSectionPos.getX(pos);
		int childZ = DhSectionPos.getZ(pos);
		int ancestorX = DhSectionPos.getX(ancestor.getPos());
		int ancestorZ = DhSectionPos.getZ(ancestor.getPos());

		LongArrayList[] columns = new LongArrayList[width * width];
		byte[] steps = new byte[width * width];
		byte[] compression = new byte[width * width];

		long cut = 0L;
		for (int x = 0; x < width; x++)
		{
			// The ancestor x column depends only on x, so it is computed once per row. With levels
			// 1, each ancestor column fills a 2x2 block of child columns.
			int sx = sourceColumn(x, childX, ancestorX, levels, width);
			for (int z = 0; z < width; z++)
			{
				int to = FullDataSourceV2.relativePosToIndex(x, z);
				// Columns off the requested border get OFF_EDGE, with generation step and
				// compression left 0.
				if (side != null && !onEdge(x, z, side, width))
				{
					columns[to] = OFF_EDGE;
					continue;
				}
				int sz = sourceColumn(z, childZ, ancestorZ, levels, width);
				int from = FullDataSourceV2.relativePosToIndex(sx, sz);

				LongArrayList column = ancestor.dataPoints[from];
				// A null ancestor column becomes NO_COLUMN; any other is copied, so blending one child
				// column changes neither its neighbours nor the ancestor.
				columns[to] = column == null ? NO_COLUMN : new LongArrayList(column);
				steps[to] = ancestor.columnGenerationSteps.getByte(from);
				compression[to] = ancestor.columnWorldCompressionMode.getByte(from);
				// Counts copied columns: 4096 for a whole cut, 64 for an edge cut.
				cut++;
			}
		}

		COLUMNS_CUT.addAndGet(cut);

		// The result's id map is built for pos from the ancestor's map.
		FullDataPointIdMap mapping = new FullDataPointIdMap(pos);
		mapping.addAll(ancestor.mapping);

		return creator.create(pos, mapping, columns, steps, compression);
	}

	/** The column put where an edge cut copies nothing. */
	private static final LongArrayList OFF_EDGE =
		LongArrayList.of(0L);

	/** Whether {@code (x,z)} is on the requested outward cardinal border. */
	static boolean onEdge(int x, int z, EDhDirection side, int width)
	{
		// A side with an x normal picks column x 0 (west) or 63 (east); otherwise z 0 or 63.
		int nx = side.normal.x;
		int nz = side.normal.z;
		return nx != 0 ? x == (nx < 0 ? 0 : width - 1) : z == (nz < 0 ? 0 : width - 1);
	}

	/**
	 * KNOWN is set on every resolved entry, so a cached 0 means the id is not yet resolved.
	 */
	private static final byte KNOWN = 1;
	private static final byte AIR_KIND = 2;
	private static final byte GROUND_KIND = 4;
	private static final byte LIQUID_KIND = 8;
	private static final byte COVER_KIND = 16;
	private static final byte ICE_KIND = 32;

	public static long fillsAndReset()
	{
		return FILLS.getAndSet(0L);
	}

	/** Fills that found nothing stored at any level, reset on read. */
	public static long noDataAtAnyLevelAndReset()
	{
		return NO_DATA_AT_ANY_LEVEL.getAndSet(0L);
	}

	/**
	 * @param ownTop       the filled column's top
	 * @param neighbourTop the loaded neighbour's top at the border
	 * @param distance     the columns away from the border
	 * @param band         the blend width
	 * @return the top this column adopts: the neighbour's at the border,
	 *         its own from {@code band} inward, linear between
	 */
	public static int blendedTop(int ownTop, int neighbourTop, int distance, int band)
	{
		// At or beyond the band the column keeps its own top.
		if (distance >= band)
		{
			return ownTop;
		}
		// The weight falls linearly from 1 at the border to 0 at the band. Example: own 70,
		// neighbour 80, distance 4, band 16 gives 70 + round(120 / 16 = 7.5) = 78.
		return ownTop + Math.round((float) ((neighbourTop - ownTop) * (band - distance)) / band);
	}

	/** Block classification by data point id. */
	interface Blocks
	{
		boolean air(int id);

		boolean ground(int id);

		boolean liquid(int id);

		boolean cover(int id);

		boolean ice(int id);
	}

	static Blocks blocks(IntPredicate air, IntPredicate ground)
	{
		// Liquid and cover default to false.
		return blocks(air, ground, id -> false, id -> false);
	}

	static Blocks blocks(
		IntPredicate air, IntPredicate ground, IntPredicate liquid, IntPredicate cover)
	{
		// Ice defaults to false.
		return blocks(air, ground, liquid, cover, id -> false);
	}

	static Blocks blocks(
		IntPredicate air, IntPredicate ground, IntPredicate liquid, IntPredicate cover, IntPredicate ice)
	{
		// Each call tests its predicate directly, with no cache.
		return new Blocks()
		{
			@Override
			public boolean air(int id)
			{
				return air.test(id);
			}

			@Override
			public boolean ground(int id)
			{
				return ground.test(id);
			}

			@Override
			public boolean liquid(int id)
			{
				return liquid.test(id);
			}

			@Override
			public boolean cover(int id)
			{
				return cover.test(id);
			}

			@Override
			public boolean ice(int id)
			{
				return ice.test(id);
			}
		};
	}

	/** Solid or liquid, but not leaves or wood. */
	static boolean isGround(IBlockStateWrapper block)
	{
		// Air, and any block neither solid nor liquid, is not ground; liquids count as ground
		// unless their material is leaves or wood.
		if (block.isAir() || (!block.isSolid() && !block.isLiquid()))
		{
			return false;
		}
		EDhApiBlockMaterial material = EDhApiBlockMaterial.getFromIndex(block.getMaterialId());
		return material != EDhApiBlockMaterial.LEAVES && material != EDhApiBlockMaterial.WOOD;
	}

	/** Neither air nor ground, and not leaves or wood: snow layers, carpets and the like. */
	static boolean isCover(IBlockStateWrapper block)
	{
		// Whatever is neither air nor ground counts as cover unless its material is leaves or
		// wood.
		if (block.isAir() || isGround(block))
		{
			return false;
		}
		EDhApiBlockMaterial material = EDhApiBlockMaterial.getFromIndex(block.getMaterialId());
		return material != EDhApiBlockMaterial.LEAVES && material != EDhApiBlockMaterial.WOOD;
	}

	/** Classification of a mapping's ids, resolved on first use and cached one byte per id. */
	static Blocks blocksOf(FullDataPointIdMap mapping)
	{
		// One cache byte per id, at least one entry so an empty map still has an array.
		byte[] kinds = new byte[Math.max(1, mapping.size())];
		return new Blocks()
		{
			private byte kind(int id)
			{
				// Ids outside the cache are resolved afresh on each call and never stored.
				byte known = id >= 0 && id < kinds.length ? kinds[id] : 0;
				if (known == 0)
				{
					IBlockStateWrapper block = mapping.getBlockStateWrapper(id);
					known = KNOWN;
					// Air, ground and cover exclude each other; liquid and ice are only ever added
					// to ground.
					if (block.isAir())
					{
						known |= AIR_KIND;
					}
					else if (isGround(block))
					{
						known |= GROUND_KIND;
						if (block.isLiquid())
						{
							known |= LIQUID_KIND;
						}
						// Ice is told apart by its id.
						if (isIceId(block.getSerialString()))
						{
							known |= ICE_KIND;
						}
					}
					else if (isCover(block))
					{
						known |= COVER_KIND;
					}
					if (id >= 0 && id < kinds.length)
					{
						kinds[id] = known;
					}
				}
				return known;
			}

			@Override
			public boolean air(int id)
			{
				return (kind(id) & AIR_KIND) != 0;
			}

			@Override
			public boolean ground(int id)
			{
				return (kind(id) & GROUND_KIND) != 0;
			}

			@Override
			public boolean liquid(int id)
			{
				return (kind(id) & LIQUID_KIND) != 0;
			}

			@Override
			public boolean cover(int id)
			{
				return (kind(id) & COVER_KIND) != 0;
			}

			@Override
			public boolean ice(int id)
			{
				return (kind(id) & ICE_KIND) != 0;
			}
		};
	}

	/** Whether a block serial names an ice block, ignoring its state suffix. */
	static boolean isIceId(String serial)
	{
		// The name ends at the first "_STATE_" or '[', whichever comes first. Example:
		// "minecraft:packed_ice[a=b]" is tested as "minecraft:packed_ice".
		int end = serial.length();
		int states = serial.indexOf("_STATE_");
		if (states >= 0)
		{
			end = states;
		}
		int properties = serial.indexOf('[');
		if (properties >= 0 && properties < end)
		{
			end = properties;
		}

		switch (serial.substring(0, end))
		{
			case "minecraft:ice":
			case "minecraft:packed_ice":
			case "minecraft:blue_ice":
			case "minecraft:frosted_ice":
				return true;
			default:
				return false;
		}
	}

	/** The top of the highest ground point, {@link Integer#MIN_VALUE} for none. */
	static int groundTop(LongArrayList column, Blocks blocks)
	{
		// A column without ground answers Integer.MIN_VALUE, which blendCut reads as nothing to
		// move.
		int top = Integer.MIN_VALUE;
		if (column == null)
		{
			return top;
		}
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			if (blocks.ground(FullDataPointUtil.getId(point)))
			{
				// A point's top is its bottom plus its height.
				top = Math.max(top,
					FullDataPointUtil.getBottomY(point) + FullDataPointUtil.getHeight(point));
			}
		}
		return top;
	}

	/**
	 * The tops of the separate ground runs in a column: a ground point
	 * starts a new run unless the previous point is ground resting directly
	 * on it. The last top found is stored first.
	 */
	static int[] layerTops(@Nullable LongArrayList column, Blocks blocks)
	{
		// A null column answers the shared empty array.
		if (column == null)
		{
			return NO_TOPS;
		}
		int size = column.size();
		int count = 0;
		long previous = 0L;
		boolean hasPrevious = false;
		// The first pass counts runs so the result array is sized exactly; points with no height
		// are skipped and do not become previous.
		for (int i = 0; i < size; i++)
		{
			long point = column.getLong(i);
			if (FullDataPointUtil.getHeight(point) <= 0)
			{
				continue;
			}
			// A ground point starts a run unless the point before it is ground whose bottom equals
			// this point's top. Example, listed top down: ground 60..64, ground 50..60, air 40..50
			// and ground 0..40 form two runs.
			if (blocks.ground(FullDataPointUtil.getId(point))
				&& (!hasPrevious
					|| !blocks.ground(FullDataPointUtil.getId(previous))
					|| FullDataPointUtil.getBottomY(previous)
						!= FullDataPointUtil.getBottomY(point)
						+ FullDataPointUtil.getHeight(point)))
			{
				count++;
			}
			previous = point;
			hasPrevious = true;
		}
		if (count == 0)
		{
			return NO_TOPS;
		}
		int[] tops = new int[count];
		int next = count;
		hasPrevious = false;
		// The second pass repeats the test and fills from the end. In the example the runs come
		// out as [40, 64], lowest first when points are listed top down, as setGroundTop writes
		// them.
		for (int i = 0; i < size; i++)
		{
			long point = column.getLong(i);
			if (FullDataPointUtil.getHeight(point) <= 0)
			{
				continue;
			}
			if (blocks.ground(FullDataPointUtil.getId(point))
				&& (!hasPrevious
					|| !blocks.ground(FullDataPointUtil.getId(previous))
					|| FullDataPointUtil.getBottomY(previous)
						!= FullDataPointUtil.getBottomY(point)
						+ FullDataPointUtil.getHeight(point)))
			{
				tops[--next] = FullDataPointUtil.getBottomY(point)
					+ FullDataPointUtil.getHeight(point);
			}
			previous = point;
			hasPrevious = true;
		}
		return tops;
	}

	private static final int[] NO_TOPS = new int[0];

	static boolean setGroundTop(LongArrayList column, Blocks blocks, int newTop)
	{
		// NO_FALLBACK answers 0, which raiseLiquidTop treats as no fallback.
		return setGroundTop(column, blocks, newTop, NO_FALLBACK);
	}

	/**
	 * 0 means no point, the same value topGroundPoint and fallbackGround use for none.
	 */
	static final LongSupplier NO_FALLBACK = () -> 0L;

	/**
	 * Moves the column's highest ground point to end at {@code newTop},
	 * keeping a one block cover on it and the air above.
	 *
	 * @return whether the column changed
	 */
	static boolean setGroundTop(
		LongArrayList column, Blocks blocks, int newTop, LongSupplier fallback)
	{
		int topIndex = -1;
		int top = Integer.MIN_VALUE;
		int columnTop = Integer.MIN_VALUE;
		int columnBottom = Integer.MAX_VALUE;
		int airIndex = -1;
		int airTop = Integer.MIN_VALUE;
		// One pass finds the highest ground point, the highest air point and the column's whole
		// extent.
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			int bottom = FullDataPointUtil.getBottomY(point);
			int t = bottom + FullDataPointUtil.getHeight(point);
			columnTop = Math.max(columnTop, t);
			columnBottom = Math.min(columnBottom, bottom);
			if (blocks.air(FullDataPointUtil.getId(point)) && t > airTop)
			{
				airTop = t;
				airIndex = i;
			}
			if (blocks.ground(FullDataPointUtil.getId(point)) && t > top)
			{
				top = t;
				topIndex = i;
			}
		}
		// A column with no ground, or a move of more than MAX_SEAM_MOVE, is left unchanged; the
		// long cast keeps the difference from overflowing.
		if (topIndex < 0 || Math.abs((long) newTop - top) > MAX_SEAM_MOVE)
		{
			return false;
		}
		// The target stays inside the column's extent: newTop 400 in a column spanning 0..320
		// becomes 320, and a newTop under the bottom becomes bottom + 1.
		int target = Math.min(columnTop, Math.max(columnBottom + 1, newTop));
		if (target == top)
		{
			return false;
		}
		long topPoint = column.getLong(topIndex);
		// Raising a liquid surface goes through raiseLiquidTop with the unclamped newTop, which
		// turns the liquid into ground first.
		if (target > top && blocks.liquid(FullDataPointUtil.getId(topPoint)))
		{
			return raiseLiquidTop(column, blocks, newTop, topIndex, top, fallback);
		}
		// Ice resting on liquid: raise the liquid under it instead.
		if (target > top && blocks.ice(FullDataPointUtil.getId(topPoint)))
		{
			int iceBottom = FullDataPointUtil.getBottomY(topPoint);
			for (int i = 0; i < column.size(); i++)
			{
				long point = column.getLong(i);
				if (blocks.liquid(FullDataPointUtil.getId(point))
					&& FullDataPointUtil.getBottomY(point)
						+ FullDataPointUtil.getHeight(point) == iceBottom)
				{
					return raiseLiquidTop(column, blocks, newTop, i, top, fallback);
				}
			}
		}

		long cover = 0L;
		boolean hasCover = false;
		// Cover is a one-block point, other than the top point, sitting on the old top; if several
		// match, the last found is used.
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			int id = FullDataPointUtil.getId(point);
			if (i != topIndex
				&& blocks.cover(id)
				&& FullDataPointUtil.getHeight(point) == 1
				&& FullDataPointUtil.getBottomY(point) == top)
			{
				cover = point;
				hasCover = true;
			}
		}
		int topBottom = FullDataPointUtil.getBottomY(topPoint);
		// Every point except the top point that starts below the lower of old top and target is
		// kept, cut off at target; points above are dropped and rebuilt below.
		int limit = Math.min(top, target);
		List<Segment> kept = new ArrayList<>();
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			int bottom = FullDataPointUtil.getBottomY(point);
			if (i != topIndex && bottom < limit)
			{
				int t = Math.min(bottom + FullDataPointUtil.getHeight(point), target);
				kept.add(new Segment(
					bottom, t, FullDataPointUtil.getId(point), point));
			}
		}

		int layerBottom = topBottom;
		// Lowering below the top point's bottom: the top point keeps up to its own height, taken
		// from the kept segment ending at target, which is shortened or removed. If none ends
		// there, the layer is one block thick.
		if (target <= topBottom)
		{
			int thick = 1;
			for (int i = 0; i < kept.size(); i++)
			{
				Segment below = kept.get(i);
				if (below.top == target)
				{
					// Example: top point 70..72, target 60 and a kept segment 40..70 clipped to
					// 40..60 give thick 2, so that segment becomes 40..58 and the top layer
					// 58..60.
					thick = Math.min(
						FullDataPointUtil.getHeight(topPoint), target - below.bottom);
					if (target - thick > below.bottom)
					{
						kept.set(i, new Segment(
							below.bottom, target - thick, below.id, below.like));
					}
					else
					{
						kept.remove(i);
					}
					break;
				}
			}
			// In any other case the top point keeps its bottom and is stretched or shortened to
			// end at target: 60..64 raised to 70 becomes 60..70.
			layerBottom = target - thick;
		}
		kept.add(new Segment(
			layerBottom, target, FullDataPointUtil.getId(topPoint), topPoint));

		int airStart = target;
		// Cover is put back on the new surface only if it still fits under the column's old top.
		if (hasCover && target + 1 <= columnTop)
		{
			kept.add(new Segment(
				target, target + 1, FullDataPointUtil.getId(cover), cover));
			airStart = target + 1;
		}
		// Air fills the column from the new surface up to its old top.
		if (airIndex >= 0 && columnTop > airStart)
		{
			// The air segment takes the highest air point's id and light.
			long air = column.getLong(airIndex);
			kept.add(new Segment(
				airStart, columnTop, FullDataPointUtil.getId(air), air));
		}
		// Segments are written highest bottom first.
		kept.sort((a, b) -> Integer.compare(b.bottom, a.bottom));
		// The caller's column list is rewritten in place.
		column.clear();
		for (Segment segment : kept)
		{
			column.add(encode(
				segment.id, segment.top - segment.bottom,
				segment.bottom, segment.like));
		}
		return true;
	}

	/**
	 * Turns a liquid layer into the solid ground below it (or the fallback
	 * ground), then sets the ground top again.
	 */
	private static boolean raiseLiquidTop(
		LongArrayList column,
		Blocks blocks,
		int newTop,
		int liquidIndex,
		int liquidTop,
		LongSupplier fallback)
	{
		// Checked against the liquid's own top, since the liquid may sit under ice.
		if (Math.abs((long) newTop - liquidTop) > MAX_SEAM_MOVE)
		{
			return false;
		}
		long liquid = column.getLong(liquidIndex);
		int liquidBottom = FullDataPointUtil.getBottomY(liquid);
		int solidIndex = -1;
		int solidTop = Integer.MIN_VALUE;
		// Finds the highest non-liquid ground point that starts below the liquid.
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			int id = FullDataPointUtil.getId(point);
			int t = FullDataPointUtil.getBottomY(point) + FullDataPointUtil.getHeight(point);
			if (blocks.ground(id)
				&& !blocks.liquid(id)
				&& FullDataPointUtil.getBottomY(point) < liquidBottom
				&& t > solidTop)
			{
				solidIndex = i;
				solidTop = t;
			}
		}
		long solid;
		if (solidIndex < 0)
		{
			// With no solid below, the fallback point's id is encoded over the liquid's span with
			// the liquid's light and takes the liquid's place; 0 means no fallback and nothing
			// changes.
			long ground = fallback.getAsLong();
			if (ground == 0L)
			{
				return false;
			}
			solid = encode(
				FullDataPointUtil.getId(ground), liquidTop - liquidBottom,
				liquidBottom, liquid);
			solidIndex = liquidIndex;
			// solidTop of liquidBottom makes the removal range below cover the liquid itself.
			solidTop = liquidBottom;
		}
		else
		{
			solid = column.getLong(solidIndex);
		}

		List<Segment> rest = new ArrayList<>();
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			int bottom = FullDataPointUtil.getBottomY(point);
			// Dropped: the solid point itself, everything starting between the solid's top and the
			// liquid's top, and a one-block cover on the liquid's surface.
			if (i == solidIndex
				|| (bottom < liquidTop && bottom >= solidTop)
				|| (bottom == liquidTop
					&& FullDataPointUtil.getHeight(point) == 1
					&& blocks.cover(FullDataPointUtil.getId(point))))
			{
				continue;
			}
			rest.add(new Segment(bottom,
				bottom + FullDataPointUtil.getHeight(point),
				FullDataPointUtil.getId(point),
				point));
		}
		// The solid is put back stretched up to the liquid's old top. Example: stone 0..50 and
		// water 50..62 with newTop 66 become stone 0..62, which the next call raises to 66.
		rest.add(new Segment(FullDataPointUtil.getBottomY(solid), liquidTop,
			FullDataPointUtil.getId(solid), solid));
		rest.sort((a, b) -> Integer.compare(b.bottom, a.bottom));
		column.clear();
		for (Segment segment : rest)
		{
			column.add(encode(
				segment.id, segment.top - segment.bottom, segment.bottom, segment.like));
		}
		// The column's top ground is now solid, and setGroundTop moves it to newTop.
		return setGroundTop(column, blocks, newTop, fallback);
	}

	/**
	 * A span [bottom, top) with its id; like is the point whose light the rewritten point takes.
	 */
	private record Segment(int bottom, int top, int id, long like) {}

	/** A data point with {@code like}'s light. */
	private static long encode(int id, int height, int bottom, long like)
	{
		try
		{
			return FullDataPointUtil.encode(
				id, height, bottom,
				(byte) FullDataPointUtil.getSkyLight(like),
				(byte) FullDataPointUtil.getBlockLight(like));
		}
		catch (DataCorruptedException bad)
		{
			// The checked exception becomes a runtime one, which fill and the partial methods
			// catch, returning their input.
			throw new IllegalStateException(bad);
		}
	}

	static void blendBorders(FullDataSourceV2Reader provider, FullDataSourceV2 cut, long pos)
	{
		blendBorders(provider, cut, pos, null);
	}

	/**
	 * Reads the ground tops of the neighbours' facing border columns and
	 * blends the cut's tops towards them. With a {@code side}, the neighbour
	 * on the opposite side is skipped and only {@code side}'s columns blend.
	 */
	static void blendBorders(FullDataSourceV2Reader provider, FullDataSourceV2 cut, long pos,
		@Nullable EDhDirection side)
	{
		int width = 64;
		// Built once for the cut's own map and reused for every column.
		Blocks cutBlocks = provider.blocks(cut.mapping);
		// One entry per cardinal direction, each holding one tops array per position along that
		// border; null where no usable neighbour was read.
		int[][][] tops = new int[EDhDirection.CARDINAL_COMPASS.length][][];
		for (int i = 0; i < tops.length; i++)
		{
			EDhDirection direction = EDhDirection.CARDINAL_COMPASS[i];
			// The skipped neighbour faces the far border, 63 columns from side's border and so
			// beyond BAND, and its read is saved.
			if (side != null && direction.opposite() == side)
			{
				continue;
			}
			long neighbourPos = DhSectionPos.getAdjacentPos(pos, direction);
			// The neighbour is read as an edge read of its side facing this section.
			FullDataSourceV2 neighbour = provider.edge(neighbourPos, direction.opposite());
			if (neighbour == null)
			{
				continue;
			}
			try
			{
				if (!neighbour.isEmpty)
				{
					tops[i] = edgeTops(neighbour.dataPoints, provider.blocks(neighbour.mapping),
						direction.normal.x, direction.normal.z, width);
				}
			}
			finally
			{
				// Every neighbour read is closed, empty or not.
				neighbour.close();
			}
		}
		blendCut(cut.dataPoints, cutBlocks, tops, width, side);
	}

	/** The layer tops of the neighbour's border columns facing the cut, one per position along the border. */
	static int[][] edgeTops(LongArrayList[] neighbourColumns, Blocks neighbourBlocks, int nx, int nz, int width)
	{
		int[][] tops = new int[width][];
		for (int along = 0; along < width; along++)
		{
			// A neighbour to the west gives its column x 63, the one touching this section's x 0;
			// along runs over the other axis.
			int edgeX = nx < 0 ? width - 1 : nx > 0 ? 0 : along;
			int edgeZ = nz < 0 ? width - 1 : nz > 0 ? 0 : along;
			tops[along] = layerTops(neighbourColumns[FullDataSourceV2.relativePosToIndex(edgeX, edgeZ)],
				neighbourBlocks);
		}
		return tops;
	}

	static void blendCut(LongArrayList[] cutColumns, Blocks cutBlocks, int[][][] tops, int width)
	{
		blendCut(cutColumns, cutBlocks, tops, width, null);
	}

	/**
	 * Moves each column within {@link #BAND} of a blended border towards the
	 * neighbour's nearest layer top: border columns take the mean of their
	 * neighbours' tops, a column near one border follows {@link #blendedTop},
	 * and a column near several takes an inverse-square weighted mean.
	 */
	static void blendCut(LongArrayList[] cutColumns, Blocks cutBlocks, int[][][] tops, int width,
		@Nullable EDhDirection side)
	{
		// The fallback ground is looked up at most once for the whole cut, and only if a liquid
		// raise needs it.
		LongSupplier fallback = fallbackGround(cutColumns, cutBlocks);
		for (int x = 0; x < width; x++)
		{
			for (int z = 0; z < width; z++)
			{
				// With a side, only that border's columns are blended.
				if (side != null && !onEdge(x, z, side, width))
				{
					continue;
				}
				LongArrayList column = cutColumns[FullDataSourceV2.relativePosToIndex(x, z)];
				int ownTop = Integer.MIN_VALUE;
				boolean ownRead = false;
				long borderSum = 0L;
				int borderCount = 0;
				double weights = 0.0;
				double weighted = 0.0;
				double maxRamp = 0.0;
				int near = 0;
				int nearDistance = 0;
				int nearTarget = 0;
				for (int i = 0; i < tops.length; i++)
				{
					if (tops[i] == null)
					{
						continue;
					}
					EDhDirection direction = EDhDirection.CARDINAL_COMPASS[i];
					int nx = direction.normal.x;
					// Distance to the border facing direction i: x for west, 63 - x for east, z
					// for a negative z normal, 63 - z otherwise.
					int distance = nx < 0 ? x
						: nx > 0 ? width - 1 - x : direction.normal.z < 0 ? z : width - 1 - z;
					if (distance >= BAND)
					{
						continue;
					}
					// The neighbour's layers at the same position along the shared border.
					int[] layers = tops[i][nx != 0 ? z : x];
					if (layers == null || layers.length == 0)
					{
						continue;
					}
					// The column's own top is read only once some neighbour in range has layers.
					if (!ownRead)
					{
						ownRead = true;
						ownTop = groundTop(column, cutBlocks);
					}
					// A column with no ground is left alone; the break happens before any
					// neighbour is counted, so near stays 0.
					if (ownTop == Integer.MIN_VALUE)
					{
						// No ground of its own: nothing to move.
						break;
					}
					// The highest neighbour layer within MAX_SEAM_MOVE of the own top; none in
					// reach leaves this neighbour out.
					int target = highestLayerWithinCap(layers, ownTop);
					if (target == Integer.MIN_VALUE)
					{
						continue;
					}
					near++;
					nearDistance = distance;
					nearTarget = target;
					// Border columns average their neighbours' targets; others weight each target
					// by ramp / distance², so nearer borders dominate.
					if (distance == 0)
					{
						borderSum += target;
						borderCount++;
					}
					else
					{
						double ramp = 1.0 - distance / (double) BAND;
						double weight = ramp / ((double) distance * distance);
						weights += weight;
						weighted += weight * target;
						maxRamp = Math.max(maxRamp, ramp);
					}
				}
				if (near == 0)
				{
					continue;
				}
				int newTop;
				// Border mean first, then blendedTop for a single near border, then the weighted
				// mean scaled by the largest ramp.
				if (borderCount > 0)
				{
					newTop = (int) Math.round((double) borderSum / borderCount);
				}
				else if (near == 1)
				{
					newTop = blendedTop(ownTop, nearTarget, nearDistance, BAND);
				}
				else
				{
					// Example: own 70, target 80 at distance 2 and 60 at distance 4 give weights
					// 0.21875 and 0.046875, a mean of about 76.47 and a max ramp of 0.875, so the
					// new top is round(75.66) = 76.
					newTop = (int) Math.round(ownTop + maxRamp * (weighted / weights - ownTop));
				}
				// setGroundTop may still decline the move, for example when it exceeds
				// MAX_SEAM_MOVE.
				setGroundTop(column, cutBlocks, newTop, fallback);
			}
		}
	}

	/** The last of {@code layers} within {@link #MAX_SEAM_MOVE} of {@code ownTop}, {@link Integer#MIN_VALUE} for none. */
	private static int highestLayerWithinCap(int @Nullable [] layers, int ownTop)
	{
		if (layers == null)
		{
			return Integer.MIN_VALUE;
		}
		// Scans from the end, so with tops listed lowest first, as layerTops gives them for
		// top-down columns, the highest qualifying layer wins.
		for (int i = layers.length - 1; i >= 0; i--)
		{
			if (Math.abs((long) layers[i] - ownTop) <= MAX_SEAM_MOVE)
			{
				return layers[i];
			}
		}
		return Integer.MIN_VALUE;
	}

	/** The first non-liquid top ground point of the columns, looked up once; 0 for none. */
	private static LongSupplier fallbackGround(
		LongArrayList[] columns, Blocks blocks)
	{
		return new LongSupplier()
		{
			private boolean done;
			private long found;

			@Override
			public long getAsLong()
			{
				// The first call scans and caches, including a result of 0, so later calls cost
				// nothing.
				if (!done)
				{
					done = true;
					for (LongArrayList column : columns)
					{
						long top = topGroundPoint(column, blocks);
						// Liquid tops are passed over, since the fallback must turn liquid into
						// solid ground.
						if (top != 0L
							&& !blocks.liquid(FullDataPointUtil.getId(top)))
						{
							found = top;
							break;
						}
					}
				}
				return found;
			}
		};
	}

	/** The ground point with the highest top, 0 for none. */
	private static long topGroundPoint(
		@Nullable LongArrayList column, Blocks blocks)
	{
		long best = 0L;
		int bestTop = Integer.MIN_VALUE;
		if (column == null)
		{
			return best;
		}
		for (int i = 0; i < column.size(); i++)
		{
			long point = column.getLong(i);
			int top = FullDataPointUtil.getBottomY(point)
				+ FullDataPointUtil.getHeight(point);
			// Points with no height are ignored; the highest top wins, the first found on ties.
			if (FullDataPointUtil.getHeight(point) > 0
				&& blocks.ground(FullDataPointUtil.getId(point))
				&& top > bestTop)
			{
				best = point;
				bestTop = top;
			}
		}
		return best;
	}

	/** The part of DH's provider the blend reads neighbours with. */
	interface FullDataSourceV2Reader
	{
		@Nullable FullDataSourceV2 edge(long borderedPos, EDhDirection toBorder);

		default Blocks blocks(FullDataPointIdMap mapping)
		{
			// Each call builds a new classification with its own cache.
			return DhAncestorFill.blocksOf(mapping);
		}
	}
}
