package dev.branovan.everywhere.core;

import java.net.http.HttpClient;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Threads and client release that work alike on every Java the game runs on (17 and later). */
final class RuntimeCompat {
    private RuntimeCompat() {}

    static Thread start(String name, Runnable task) { Thread thread = daemon(task, name); thread.start(); return thread; }

    /**
     * Never queues: with 9 threads busy a tenth task is refused with RejectedExecutionException
     * rather than waiting behind them. Idle threads end after 30 s.
     */
    static ExecutorService workers(String name, int threads) {
        return new ThreadPoolExecutor(0, threads, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> daemon(task, name));
    }

    /** HttpClient.shutdownNow exists from Java 21; on Java 17 the client is left to the collector. */
    static void shutdown(HttpClient client) {
        try { HttpClient.class.getMethod("shutdownNow").invoke(client); } catch (ReflectiveOperationException ignored) {}
    }

    private static Thread daemon(Runnable task, String name) { Thread thread = new Thread(task, name); thread.setDaemon(true); return thread; }
}
