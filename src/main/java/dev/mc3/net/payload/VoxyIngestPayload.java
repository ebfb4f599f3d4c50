/* One far cube for a client's Voxy: its position, its encoded blocks (StoredCube.encodeSection) and its sky and block light. */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

public record VoxyIngestPayload(CubePos cubePos, byte[] sectionData, CompactLightLayer skyLight, CompactLightLayer blockLight) {}
