package dev.prirato.uniquesoul.core;

import java.util.Arrays;

/**
 * Per-tick timing: nanoseconds are added during a tick, the last ticks are
 * kept in a small ring, and average and peak are given in milliseconds.
 */
public final class SoulProfiler {

    private static final int WINDOW = 20;

    private static final long[] TICKS = new long[WINDOW];
    private static long current;
    private static int index;
    private static int filled;
    private static long peak;

    private SoulProfiler() {}

    /** Adds nanoseconds of the running tick. */
    public static void add(long nanos) {
        current += nanos;
    }

    /** Closes the running tick. */
    public static void endTick() {
        TICKS[index] = current;
        peak = Math.max(peak, current);
        index = (index + 1) % WINDOW;
        filled = Math.min(WINDOW, filled + 1);
        current = 0;
    }

    /** Average milliseconds over the last ticks. */
    public static double averageMs() {
        if (filled == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < filled; i++) {
            sum += TICKS[i];
        }
        return (double) sum / filled / 1_000_000;
    }

    /** Worst tick since the last reset, in milliseconds. */
    public static double peakMs() {
        return peak / 1_000_000.0;
    }

    /** Starts a fresh measurement. */
    public static void reset() {
        Arrays.fill(TICKS, 0);
        current = 0;
        index = 0;
        filled = 0;
        peak = 0;
    }

}
