package dev.prirato.uniquesoul.generator;

/** The form of a soul. The order is persisted (ordinals in saved votes). */
public enum Form {
    HUMANOID("humanoid"),
    ITEM("item"),
    BLOCK("block"),
    ARMOR("armor"),
    FORMLESS("formless");

    private final String id;

    Form(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
