/* What cubes cost on the wire: a Voxy payload is its position, its section bytes and each light layer present, with their lengths. */
package dev.mc3.server;

import dev.mc3.net.payload.CompactLightLayer;

final class CubeSender {
	private CubeSender() {}

	static long voxyPayloadBytes(byte[] sectionData, CompactLightLayer skyLight, CompactLightLayer blockLight) {
		// Three int coordinates, then a length before the section and each light layer.
		return 12L + 4 + sectionData.length + lightBytes(skyLight) + lightBytes(blockLight);
	}

	private static long lightBytes(CompactLightLayer light) {
		return 4L + (light.data() == null ? 0 : light.data().length);
	}
}
