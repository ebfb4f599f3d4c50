/*
 * Stand-in for Voxy's renderer (not the real mod): built with a top-level node table of Voxy's
 * fixed capacity, and fading out at its configured section distance.
 */
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.config.VoxyConfig;

public class VoxyRenderSystem {
	public final int[] topLevelNodes;

	public VoxyRenderSystem() {
		this.topLevelNodes = new int[200000];
	}

	public float fadeSectionDistance() {
		return VoxyConfig.CONFIG.sectionRenderDistance;
	}
}
