/*
 * Checks that fixedExecutor builds workers named from the prefix with a counter that starts at 1,
 * running at priority 3 and as daemons, once an affinity of CPU 0 is set in the shared config, and
 * that affinity strings parse into sets.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WorldgenExecutorsTest {
	@Test
	void pinnedPoolRunsItsTasksOnNamedDaemonWorkersAtThePriority() throws Exception {
		Mc3Config config = new Mc3Config();
		config.worldgenWorkerAffinity = "0";
		Mc3Config.set(config);
		ExecutorService pool = WorldgenExecutors.fixedExecutor("test-worker-", 3, 1, true);
		Thread worker = pool.submit(Thread::currentThread).get(10, TimeUnit.SECONDS);
		assertEquals("test-worker-1", worker.getName());
		assertEquals(3, worker.getPriority());
		assertEquals(true, worker.isDaemon());
		pool.shutdown();
		// The range 0-3 is expanded inclusively and the space after the comma is tolerated, giving
		// {0, 1, 2, 3, 6}.
		assertEquals("{0, 1, 2, 3, 6}", WorldgenWorkerAffinity.parse("0-3, 6").toString());
	}
}
