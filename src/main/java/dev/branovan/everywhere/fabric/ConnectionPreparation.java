/*
 * Runs a preparation callable once on a worker pool and gives its result to exactly one owner: the
 * caller through claim, or the discard consumer if cancel wins. The completion future reports
 * readiness, failure or cancellation. The cancelled, claimed and value fields are guarded by the
 * instance monitor, so the worker's hand-off and cancel cannot both keep the value.
 */
package dev.branovan.everywhere.fabric;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/// Runs preparation work on a worker and lets the caller claim the completed result without blocking.
final class ConnectionPreparation<T> {
    private final ThreadPoolExecutor worker;
    private final Consumer<T> discard;
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private final FutureTask<Void> task;
    private T value;
    private boolean cancelled;
    private boolean claimed;

    ConnectionPreparation(ThreadPoolExecutor worker, Callable<T> prepare, Consumer<T> discard) {
        this.worker = Objects.requireNonNull(worker);
        this.discard = Objects.requireNonNull(discard);
        task = new FutureTask<>(() -> {
            try {
                // A null result is never stored; it turns into an exceptional completion through
                // the catch below.
                final var prepared = Objects.requireNonNull(prepare.call());
                final boolean abandoned;
                synchronized (this) {
                    abandoned = cancelled;
                    if (!abandoned) value = prepared;
                }
                // Discard runs outside the lock, and the future is left alone here because cancel
                // completes it itself.
                if (abandoned) this.discard.accept(prepared);
                else completion.complete(null);
            } catch (Throwable error) {
                completion.completeExceptionally(error);
            }
            return null;
        });
        try {
            worker.execute(task);
        } catch (RejectedExecutionException error) {
            // A saturated or shut-down pool fails the future at once, so anyone waiting on
            // completion still gets an answer.
            completion.completeExceptionally(error);
        }
    }

    CompletableFuture<Void> completion() { return completion; }

    /// Transfers ownership exactly once. A null result means "not ready", "failed", "cancelled", or "already claimed".
    synchronized T claim() {
        if (cancelled || claimed || !completion.isDone() || completion.isCompletedExceptionally()) return null;
        claimed = true;
        final T accepted = value;
        value = null;
        return accepted;
    }

    void cancel() {
        final T abandoned;
        synchronized (this) {
            if (cancelled || claimed) return;
            cancelled = true;
            abandoned = value;
            value = null;
        }
        // Interrupts a running preparation and removes a queued one. A value the worker already
        // stored is discarded here, exactly once, instead of by the worker.
        task.cancel(true);
        worker.remove(task);
        completion.cancel(false);
        if (abandoned != null) discard.accept(abandoned);
    }
}
