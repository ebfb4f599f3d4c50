/* How full the old generation of the heap is, 0 to 1; the whole heap where no old-generation pool is reported. */
package dev.mc3.server;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

final class HeapPressure {
	private HeapPressure() {}

	static double oldGenFraction() {
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			String name = pool.getName();
			if (pool.getType() == MemoryType.HEAP && (name.contains("Old") || name.contains("Tenured"))) {
				MemoryUsage usage = pool.getUsage();
				if (usage.getMax() > 0) {
					return (double) usage.getUsed() / usage.getMax();
				}
			}
		}
		Runtime runtime = Runtime.getRuntime();
		return (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
	}
}
