/* Stand-in for Voxy's render system holder (not the real mod): owns the current renderer, which can be rebuilt. */
package me.cortex.voxy.client.core;

public interface IVoxyRenderSystemHolder {
	VoxyRenderSystem voxy$getRenderSystem();

	void voxy$shutdownRenderer();

	void voxy$createRenderer();

	static IVoxyRenderSystemHolder getNullableHolder() {
		return Holder.current;
	}

	final class Holder {
		public static IVoxyRenderSystemHolder current;

		private Holder() {}
	}
}
