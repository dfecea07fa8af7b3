/*
 * Computes a jittered, capped reconnect delay in ticks from an attempt count.
 */
package dev.branovan.everywhere.fabric;

import java.util.concurrent.ThreadLocalRandom;

final class RetryDelay {
    private RetryDelay() {}

    static int ticks(int attempt) {
        return ticks(attempt, ThreadLocalRandom.current().nextDouble());
    }

    static int ticks(int attempt, double random) {
        // Attempts are clamped to 1..6, and the base is capped at 600. For example, attempt 3 with
        // random 0.5 gives 20<<3=160, then 160×1.0=160. The jitter range is 0.75–1.25 of the base,
        // and the result is never below 20.
        int base = Math.min(20 << Math.min(6, Math.max(1, attempt)), 600);
        double unit = Math.min(Math.nextDown(1D), Math.max(0D, random));
        return Math.max(20, (int) Math.round(base * (0.75D + 0.5D * unit)));
    }
}
