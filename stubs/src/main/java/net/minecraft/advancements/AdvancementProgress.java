// Stand-in for Minecraft's AdvancementProgress (not the real game): only what Unique Soul calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private List<String> required = List.of();
    private final Set<String> done = new LinkedHashSet<>();

    public void update(List<String> criteria) {
        required = List.copyOf(criteria);
        done.retainAll(required);
    }

    public boolean isDone() {
        return required.isEmpty() ? !done.isEmpty() : done.containsAll(required);
    }

    public boolean grantProgress(String criterion) {
        return done.add(criterion);
    }
}
