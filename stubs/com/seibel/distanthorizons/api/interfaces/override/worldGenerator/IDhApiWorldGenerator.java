/*
 * Stand-in for Distant Horizons' world-generator override (not the real mod): DH asks it for the
 * terrain columns of one section (16x16 chunk columns at detail 0) and receives them through the
 * consumer; the future completes when the section is done.
 */
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface IDhApiWorldGenerator extends AutoCloseable {
	CompletableFuture<Void> generateChunks(int chunkPosX, int chunkPosZ, Consumer<Chunk> resultConsumer);

	@Override
	void close();

	/** One chunk's columns, each a list of [bottomY, topY) spans of one block. */
	record Chunk(int chunkPosX, int chunkPosZ, List<List<Span>> columns) {}

	record Span(int bottomY, int topY, Object blockState) {}
}
