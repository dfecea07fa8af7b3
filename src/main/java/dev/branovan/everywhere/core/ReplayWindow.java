package dev.branovan.everywhere.core;

import java.util.Arrays;

/**
 * Anti-replay window over the highest sequence seen. With highest 5000 it accepts 3977..5000 once
 * each and anything above; 3976 and below are refused as too old.
 */
public final class ReplayWindow {
    static final int SIZE = 1024;
    private final long[] seen = new long[SIZE / 64];
    private long highest = -1;

    public synchronized boolean accept(long sequence) {
        if (sequence < 0 || sequence <= highest - SIZE) return false;
        if (sequence > highest) {
            // Sliding forward frees the slots that now belong to the new sequences: a jump of a
            // whole window or more clears them all.
            if (sequence - highest >= SIZE) Arrays.fill(seen, 0);
            else for (long s = highest + 1; s <= sequence; s++) seen[slot(s) >>> 6] &= ~(1L << slot(s));
            highest = sequence;
        } else if ((seen[slot(sequence) >>> 6] & 1L << slot(sequence)) != 0) return false;
        seen[slot(sequence) >>> 6] |= 1L << slot(sequence); return true;
    }

    private static int slot(long sequence) { return (int) (sequence % SIZE); }
}
