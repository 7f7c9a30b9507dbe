/*
 * Value record of three strings, a string list and a long.
 */
package dev.prirato.uniquesoul.generator;

import java.util.List;

public record SparkInfo(
        String param,
        String from,
        String to,
        List<String> lowerHalf,
        long detail
) {

    public SparkInfo {
        // Copying shields the record from caller edits; a null list or element throws.
        lowerHalf = List.copyOf(lowerHalf);
    }
}
