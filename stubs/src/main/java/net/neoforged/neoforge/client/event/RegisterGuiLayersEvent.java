// Stand-in for NeoForge's RegisterGuiLayersEvent (not the real loader): keeps the HUD layers in drawing order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** The registered layers, bottom first; those above all stay at the end. */
    public final List<Layer> layers = new ArrayList<>();
    private int aboveAll;

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = layers.size() - aboveAll;
        for (int i = 0; i < layers.size() - aboveAll; i++) {
            if (layers.get(i).id().equals(other)) at = i + 1;
        }
        layers.add(at, new Layer(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = layers.size() - aboveAll;
        for (int i = 0; i < layers.size() - aboveAll; i++) {
            if (layers.get(i).id().equals(other)) {
                at = i;
                break;
            }
        }
        layers.add(at, new Layer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Layer(id, layer));
        aboveAll++;
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(0, new Layer(id, layer));
    }

    public record Layer(ResourceLocation id, LayeredDraw.Layer layer) {}
}
