/*
 * Fixed set of eight conditions by which an ability recognizes its target, each carrying a
 * lowercase string id matching its constant name.
 */
package dev.prirato.uniquesoul.generator;

/** Условие, по которому способность узнаёт цель. */
public enum Condition {
    TOUCH("touch"),
    GAZE("gaze"),
    MARK("mark"),
    ZONE("zone"),
    RESPONSE("response"),
    RHYTHM("rhythm"),
    STILLNESS("stillness"),
    DELAY("delay");

    private final String id;

    Condition(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
