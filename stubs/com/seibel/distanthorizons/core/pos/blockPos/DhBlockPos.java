/* Stand-in for Distant Horizons' block position (not the real mod). */
package com.seibel.distanthorizons.core.pos.blockPos;

public record DhBlockPos(int x, int y, int z) {}
