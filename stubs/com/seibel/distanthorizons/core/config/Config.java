/* Stand-in for Distant Horizons' config (not the real mod): the two client settings the mod reads. */
package com.seibel.distanthorizons.core.config;

public final class Config {
	private Config() {}

	public static final class Client {
		public static final Entry<Boolean> quickEnableRendering = new Entry<>(true);

		public static final class Advanced {
			public static final class Graphics {
				public static final class Quality {
					/** In chunks. */
					public static final Entry<Integer> lodChunkRenderDistanceRadius = new Entry<>(128);
				}
			}
		}
	}

	public static final class Entry<T> {
		private volatile T value;

		Entry(T value) {
			this.value = value;
		}

		public T get() {
			return this.value;
		}

		public void set(T value) {
			this.value = value;
		}
	}
}
