// Stand-in for Minecraft's AttributeMap (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;

/** Every attribute an entity is asked about gets an instance at its default value. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;

    public AttributeMap(Consumer<AttributeInstance> onDirty) {
        this.onDirty = onDirty;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, onDirty));
    }

    /** Stand-in for a fresh player after respawn: only the permanent modifiers stay. */
    public void removeTransientModifiers() {
        for (AttributeInstance instance : attributes.values()) instance.removeTransientModifiers();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute); }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
}
