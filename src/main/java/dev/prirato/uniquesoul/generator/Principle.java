/*
 * Principle kinds, each with a lowercase id used in canonical strings. NBT stores the constant
 * name instead, so renaming a constant breaks loading of saved data.
 */
package dev.prirato.uniquesoul.generator;

public enum Principle {
    STASIS("stasis"),
    HOLDING("holding"),
    TRANSFER("transfer"),
    REFLECTION("reflection"),
    LINK("link"),
    REPEAT("repeat"),
    DIVISION("division"),
    ESCALATION("escalation"),
    MARK("mark"),
    INVERSION("inversion"),
    ABSORPTION("absorption"),
    GENESIS("genesis");

    private final String id;
    Principle(String id) {
        this.id = id;
    }
    public String id() {
        return id;
    }
}
