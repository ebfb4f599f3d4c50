/* Stand-in for Distant Horizons' event parameter (not the real mod). */
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public final class DhApiEventParam<T> {
	public final T value;

	public DhApiEventParam(T value) {
		this.value = value;
	}
}
