package dev.prirato.uniquesoul.core;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A deterministic random stream, a pure function of (seed, salt): the salt is
 * hashed with FNV-1a/64 over UTF-8, mixed into the seed with SplitMix64, and
 * the stream is SplitMix64. Changing this changes every generated soul.
 */
public final class SoulRandom {

    private static final long GAMMA = 0x9E3779B97F4A7C15L;

    private long state;

    private SoulRandom(long state) {
        this.state = state;
    }

    public static SoulRandom stream(long seed, String salt) {
        long hash = 0xCBF29CE484222325L;
        for (byte b : salt.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xFF)) * 0x100000001B3L;
        }
        return new SoulRandom(mix(seed + mix(hash)));
    }

    public long nextLong() {
        state += GAMMA;
        return mix(state);
    }

    /** Uniform in [0, 1), 53 bits. */
    public double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    /** Uniform in [0, bound). */
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive: " + bound);
        }
        return (int) Math.floorMod(nextLong(), (long) bound);
    }

    /** An index with probability w[i] / sum(w); 0 when no weight is positive. */
    public int weightedIndex(double[] weights) {
        double total = 0;
        int last = 0;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0) {
                total += weights[i];
                last = i;
            }
        }
        if (total <= 0) {
            return 0;
        }
        double x = nextDouble() * total;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0 && (x -= weights[i]) < 0) {
                return i;
            }
        }
        return last;
    }

    /** A uniform element of a non-empty list. */
    public <T> T pick(List<T> list) {
        return list.get(nextInt(list.size()));
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
