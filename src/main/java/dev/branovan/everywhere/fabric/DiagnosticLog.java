/*
 * Appends connection trace events as JSON lines to connection.log in the given folder. A single
 * daemon thread fed by a 256-slot queue does the writing, so callers never wait on disk. Events
 * that do not fit in the queue, or that arrive after a write has failed, are only counted in
 * dropped. Each line carries a UTC timestamp and an eight-character run ID shared by every line
 * from one instance.
 */
package dev.branovan.everywhere.fabric;

import dev.branovan.everywhere.core.ConnectionTrace;
import dev.branovan.everywhere.core.Wire;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/// Non-blocking bounded local event log.
final class DiagnosticLog implements AutoCloseable {
    static final long MAX_BYTES = 1024L * 1024L;
    private final Path file;
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private final AtomicLong dropped = new AtomicLong();
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(256),
            task -> {
                final var thread = new Thread(task, "everywhere-diagnostic-log");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    private volatile boolean failed;

    DiagnosticLog(Path folder) { this.file = folder.resolve("connection.log"); }

    void append(ConnectionTrace.Event event) {
        try {
            writer.execute(() -> write(event));
        } catch (RejectedExecutionException ignored) {
            dropped.incrementAndGet();
        }
    }

    private void write(ConnectionTrace.Event event) {
        if (failed) {
            dropped.incrementAndGet();
            return;
        }
        try {
            final byte[] line = (Wire.GSON.toJson(Map.of(
                    "utc", Instant.now().toString(), "run", run, "event", event)) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            Files.createDirectories(file.getParent());
            // If appending would pass 1 MiB, the current log replaces connection.previous.log and
            // a new file starts. For example, 1,048,500 existing bytes plus a 100-byte line gives
            // 1,048,600, which is more than 1,048,576, so the file rotates.
            if (Files.exists(file) && Files.size(file) + line.length > MAX_BYTES) {
                Files.move(file, file.resolveSibling("connection.previous.log"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.write(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception error) {
            // The failure is sticky: every later event is counted as dropped without touching the
            // disk.
            failed = true;
            dropped.incrementAndGet();
            EverywhereMod.LOG.warn("Local connection log unavailable: {}", error.getClass().getSimpleName());
        }
    }

    long dropped() { return dropped.get(); }
    boolean writeFailed() { return failed; }

    @Override
    public void close() {
        writer.shutdown();
        try {
            // Gives queued writes up to one second to drain, then interrupts the writer thread.
            if (!writer.awaitTermination(1, TimeUnit.SECONDS)) writer.shutdownNow();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            writer.shutdownNow();
        }
    }
}
