package dev.prirato.uniquesoul.generator;

/** The manner of a soul; also a sub-key for soul names. */
public enum Manner {
    GUARDING("guarding"),
    PRECISE("precise"),
    INERTIAL("inertial"),
    SWARMING("swarming"),
    REACTIVE("reactive");

    private final String id;

    Manner(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
