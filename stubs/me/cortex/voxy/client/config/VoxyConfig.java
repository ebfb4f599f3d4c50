/* Stand-in for Voxy's client config (not the real mod): the section render distance, saved on change. */
package me.cortex.voxy.client.config;

public class VoxyConfig {
	public static VoxyConfig CONFIG = new VoxyConfig();

	public float sectionRenderDistance = 16.0F;

	public void save() {}
}
