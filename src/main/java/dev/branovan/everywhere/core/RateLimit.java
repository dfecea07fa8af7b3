package dev.branovan.everywhere.core;

/**
 * Token bucket that starts full, refills at perSecond and holds at most burst tokens. With (4, 8)
 * eight takes in a row pass, the ninth fails, and one more passes 250 ms later.
 */
final class RateLimit {
    private final double perSecond, burst;
    private double tokens;
    private long last = System.nanoTime();

    RateLimit(double perSecond, double burst) { this.perSecond = perSecond; this.burst = burst; tokens = burst; }

    synchronized boolean take() {
        long now = System.nanoTime(); tokens = Math.min(burst, tokens + (now - last) * perSecond / 1e9); last = now;
        if (tokens < 1) return false;
        tokens--; return true;
    }
}
