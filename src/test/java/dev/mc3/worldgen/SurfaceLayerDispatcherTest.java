/*
 * Checks that a dispatcher with one permit gets the permit back when a task waiting for admission
 * is cancelled. The first task's follow-up holds the only worker, and a second submission from
 * another thread is cancelled once supplyBounded hands back its future. After the worker is freed,
 * the permit count must return to 1.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class SurfaceLayerDispatcherTest {
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			// Wrapping the interruption in an unchecked exception lets await run inside lambdas
			// that cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	@Test
	void cancellingATaskQueuedBehindABusyWorkerGivesItsPermitBack() throws Exception {
		SurfaceLayerDispatcher dispatcher = new SurfaceLayerDispatcher(1);
		CountDownLatch worked = new CountDownLatch(1);
		CountDownLatch hold = new CountDownLatch(1);
		// The first task's follow-up keeps the only worker busy once the task itself has returned.
		dispatcher.supplyBounded(() -> {
			await(worked);
			return 1;
		}).thenRun(() -> await(hold));
		worked.countDown();
		CompletableFuture<CompletableFuture<Integer>> second = CompletableFuture.supplyAsync(() -> dispatcher.supplyBounded(() -> 2));
		second.thenAccept(queued -> queued.cancel(false));
		try {
			second.get(1, TimeUnit.SECONDS);
		} catch (TimeoutException admittedOnlyOnceTheWorkerIsFree) {
		}
		hold.countDown();
		second.get(10, TimeUnit.SECONDS);
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (dispatcher.availablePermits() == 0 && System.nanoTime() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(1, dispatcher.availablePermits());
	}
}
