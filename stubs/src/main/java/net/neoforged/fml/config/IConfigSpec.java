// Stand-in for NeoForge's IConfigSpec (not the real loader): only what Unique Soul calls.
package net.neoforged.fml.config;

import java.util.List;
import java.util.Map;

/** A config spec: takes the flat {@code section.key -> raw text} values read from its file. */
public interface IConfigSpec {
    void load(Map<String, String> values);

    /** The lines of the file written when it is missing: the defaults with their comments. */
    List<String> defaultLines();

    boolean isLoaded();
}
