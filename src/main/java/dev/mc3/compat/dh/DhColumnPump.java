/*
 * Starts column jobs by index, from 0 up to total minus 1, while fewer than the current width are
 * in flight. The width is read again at each admission and is treated as at least 1. Each job's
 * future calls jobDone, which records the first error and enters pump again to admit more jobs or
 * finish. Once nothing is in flight and every job has started, a job has failed or cancellation is
 * seen, finish runs with the first error or null. The finished flag keeps finish to one call, and
 * all counters are guarded by the instance monitor.
 */
package dev.mc3.compat.dh;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Runs column jobs with a bounded number in flight, stops on the first failure or on
 * cancellation, and calls the finish callback exactly once.
 */
final class DhColumnPump {

    private final int total;
    private final IntSupplier width;
    private final IntFunction<CompletableFuture<?>> job;
    private final BooleanSupplier cancelled;
    private final Consumer<@Nullable Throwable> finish;

    private int next;
    private int inFlight;
    @Nullable
    private Throwable failure;
    private boolean finished;
    private boolean pumping;

    DhColumnPump(int total,
                 int concurrency,
                 IntFunction<CompletableFuture<?>> job,
                 BooleanSupplier cancelled,
                 Consumer<@Nullable Throwable> finish) {
        // A fixed width, wrapped as a constant supplier.
        this(total, () -> concurrency, job, cancelled, finish);
    }

    DhColumnPump(int total,
                 IntSupplier concurrency,
                 IntFunction<CompletableFuture<?>> job,
                 BooleanSupplier cancelled,
                 Consumer<@Nullable Throwable> finish) {
        this.total = total;
        this.width = concurrency;
        this.job = job;
        this.cancelled = cancelled;
        this.finish = finish;
    }

    void pump() {
        boolean completion = false;
        Throwable terminal = null;

        synchronized (this) {
            // A job that completes synchronously calls back in here on the same stack;
            // the outer loop admits the next jobs instead.
            if (this.pumping) {
                return;
            }

            this.pumping = true;
            try {
                while (true) {
                    if (this.failure == null
                        && this.next < this.total
                        && this.inFlight < Math.max(1, this.width.getAsInt())
                        && !this.cancelled.getAsBoolean()) {
                        int index = this.next++;
                        this.inFlight++;

                        CompletableFuture<?> result;
                        try {
                            // A job that throws instead of returning a future counts as a failed
                            // job, so jobDone still decrements inFlight for it.
                            result = this.job.apply(index);
                        } catch (RuntimeException e) {
                            result = CompletableFuture.failedFuture(e);
                        }

                        // whenComplete on a future that is already done runs jobDone at once on
                        // this thread. That nested pump returns early because pumping is set, and
                        // this loop goes on to admit the next jobs.
                        result.whenComplete((ignored, error) -> jobDone(error));
                    } else {
                        break;
                    }
                }

                // Example: with total 5 and a failure after 2 jobs have started, no more jobs are
                // admitted, and finish fires with that failure once the in-flight jobs drain.
                completion = !this.finished
                    && this.inFlight == 0
                    && (this.next >= this.total || this.failure != null || this.cancelled.getAsBoolean());
                if (completion) {
                    this.finished = true;
                }
                terminal = this.failure;
            } finally {
                this.pumping = false;
            }
        }

        // Runs outside the monitor, so finish holds no pump lock while it runs.
        if (completion) {
            this.finish.accept(terminal);
        }
    }

    private void jobDone(@Nullable Throwable error) {
        synchronized (this) {
            this.inFlight--;
            if (error != null && this.failure == null) {
                this.failure = error;
            }
        }

        pump();
    }

    synchronized int started() {
        return this.next;
    }

    IntSupplier widthSupplier() {
        return this.width;
    }
}
