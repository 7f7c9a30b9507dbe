// Stand-in for Minecraft's ProfilerFiller (not the real game): only what Unique Soul calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();

    default void popPush(String name) {
        pop();
        push(name);
    }
}
