/*
 * Kinds of target an ability acts on; id() supplies the object part of the principle/object
 * ability-noun key.
 */
package dev.prirato.uniquesoul.generator;

/** What an ability acts upon. */
public enum ObjectKind {
    CREATURE("creature"),
    PROJECTILE("projectile"),
    BLOCK("block"),
    IMPULSE("impulse"),
    SIGNAL("signal"),
    SOUND("sound"),
    STATE("state"),
    SPACE("space");

    private final String id;

    ObjectKind(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
