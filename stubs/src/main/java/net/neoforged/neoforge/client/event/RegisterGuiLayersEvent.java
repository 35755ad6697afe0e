// Stand-in for the loader's RegisterGuiLayersEvent (not served by any registry): an ordered hud layer list, vanilla ids first, mod layers inserted above them.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event {
    /** A layer in draw order; vanilla entries have a null layer (drawn by the game itself). */
    public record Entry(ResourceLocation id, LayeredDraw.Layer layer) {
    }

    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : VanillaGuiLayers.ORDER) layers.add(new Entry(id, null));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(other)) {
                layers.add(i + 1, new Entry(id, layer));
                return;
            }
        }
        // Only the two ORDER ids exist here, so other vanilla layers throw.
        throw new IllegalArgumentException("No gui layer " + other);
    }

    public List<Entry> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
