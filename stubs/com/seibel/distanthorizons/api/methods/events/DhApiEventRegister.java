/* Stand-in for Distant Horizons' event registry (not the real mod): listeners per event class. */
package com.seibel.distanthorizons.api.methods.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DhApiEventRegister {
	private static final Map<Class<?>, List<Object>> LISTENERS = new ConcurrentHashMap<>();

	private DhApiEventRegister() {}

	public static <T> void on(Class<T> event, T listener) {
		LISTENERS.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** DH side: the listeners to fire for an event class. */
	public static <T> List<T> listeners(Class<T> event) {
		return LISTENERS.getOrDefault(event, List.of()).stream().map(event::cast).toList();
	}
}
