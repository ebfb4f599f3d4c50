/*
 * Runs surface-layer tasks on a fixed thread pool and caps how many are queued or running at once
 * with a fair semaphore of the same size. supplyBounded blocks the caller until a permit frees,
 * then hands the task to the pool. The permit comes back when the pool has run the task (or
 * skipped it because its future was cancelled), or at once if submission fails.
 */
package dev.mc3.worldgen;

import dev.mc3.LinuxThreadNice;
import dev.mc3.WorldgenExecutors;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

final class SurfaceLayerDispatcher {

    /**
     * Half the processor count, clamped to 2 through 8: 6 cores give 3, 32 give 8, and 2 give 2.
     */
    static final int DEFAULT_PERMITS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));
    static final SurfaceLayerDispatcher SHARED = new SurfaceLayerDispatcher(DEFAULT_PERMITS);

    private final Semaphore admission;
    private final ExecutorService workers;
    private final int permitCount;

    SurfaceLayerDispatcher(final int permits) {
        if (permits < 1) {
            throw new IllegalArgumentException("permits must be positive");
        }
        this.permitCount = permits;
        this.admission = new Semaphore(permits, true);
        this.workers = LinuxThreadNice.prestart(Executors.newFixedThreadPool(
                permits,
                WorldgenExecutors.workerFactory(
                        "mc3-layer-surface-",
                        true,
                        Thread.MIN_PRIORITY,
                        true)));
    }

    int availablePermits() {
        return admission.availablePermits();
    }

    int permitBudget() {
        return permitCount;
    }

    <T> CompletableFuture<T> supplyBounded(final Supplier<T> task) {
        // Waiting here ignores thread interrupts, so a caller cannot abort while the pool is
        // saturated.
        admission.acquireUninterruptibly();
        try {
            // The permit is tied to the pool's run of the task, which also ends when a cancelled
            // future makes the pool skip the task.
            return CompletableFuture.supplyAsync(task, command -> workers.execute(() -> {
                try {
                    command.run();
                } finally {
                    admission.release();
                }
            }));
        } catch (final Throwable submissionFailure) {
            admission.release();
            throw submissionFailure;
        }
    }
}
