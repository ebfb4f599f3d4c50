/* Stand-in for Distant Horizons' uploaded buffers of a render section (not the real mod): only counts them. */
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

public class LodBufferContainer {
	public final boolean buffersUploaded = true;
	private final int vboBufferCount;

	public LodBufferContainer(int vboBufferCount) {
		this.vboBufferCount = vboBufferCount;
	}

	public boolean hasNonNullVbos() {
		return this.vboBufferCount > 0;
	}

	public int vboBufferCount() {
		return this.vboBufferCount;
	}
}
