/* How many far-LOD workers run: the configured count, or when it is 0 a quarter of the processors, at least one. */
package dev.mc3.server;

final class FarLodBudget {
	private FarLodBudget() {}

	static int workers(int configured, int processors) {
		return configured > 0 ? configured : Math.max(1, processors / 4);
	}
}
