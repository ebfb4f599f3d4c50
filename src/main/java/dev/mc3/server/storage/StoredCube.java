/*
 * The stored form of a cube's blocks: the palette of block names, then one palette index per block
 * in section order (y, then z, then x).
 */
package dev.mc3.server.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class StoredCube {
	private StoredCube() {}

	public static byte[] encodeSection(LevelChunkSection section) {
		List<BlockState> palette = new ArrayList<>();
		short[] indices = new short[4096];
		for (int i = 0; i < indices.length; i++) {
			BlockState state = section.getBlockState(i & 15, i >> 8, (i >> 4) & 15);
			int index = palette.indexOf(state);
			if (index < 0) {
				index = palette.size();
				palette.add(state);
			}
			indices[i] = (short) index;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeShort(palette.size());
			for (BlockState state : palette) {
				out.writeUTF(state.name());
			}
			for (short index : indices) {
				out.writeShort(index);
			}
		} catch (IOException impossible) {
			throw new UncheckedIOException(impossible);
		}
		return bytes.toByteArray();
	}
}
