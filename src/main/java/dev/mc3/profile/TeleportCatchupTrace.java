/*
 * Traces the work done for each column, to follow how the far view catches up after a teleport.
 * On with -Dmc3.teleportTrace=true; each note is a debug log line.
 */
package dev.mc3.profile;

import dev.mc3.Mc3;

public final class TeleportCatchupTrace {
	static final boolean ENABLED = Boolean.getBoolean("mc3.teleportTrace");

	private TeleportCatchupTrace() {}

	public static void noteWork(String stage, int chunkX, int chunkZ) {
		if (ENABLED) {
			Mc3.LOGGER.debug("teleport catch-up {} {},{}", stage, chunkX, chunkZ);
		}
	}
}
