/*
 * Stand-in for Minecraft's LevelChunkSection (not the real game): 16x16x16 block states; like the
 * game's palette, the set of states it has held only grows.
 */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
	private final BlockState[] states = new BlockState[4096];
	private final Set<BlockState> palette = new HashSet<>(Set.of(BlockState.AIR));
	private int nonEmptyBlockCount;

	public LevelChunkSection() {
		Arrays.fill(this.states, BlockState.AIR);
	}

	public BlockState getBlockState(int x, int y, int z) {
		return this.states[(y << 8) | (z << 4) | x];
	}

	public BlockState setBlockState(int x, int y, int z, BlockState state) {
		int index = (y << 8) | (z << 4) | x;
		BlockState old = this.states[index];
		this.states[index] = state;
		this.palette.add(state);
		this.nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
		return old;
	}

	public boolean hasOnlyAir() {
		return this.nonEmptyBlockCount == 0;
	}

	public boolean maybeHas(Predicate<BlockState> predicate) {
		return this.palette.stream().anyMatch(predicate);
	}
}
