package com.alsalor.sablecleanup.diagram;

import java.lang.reflect.Field;

import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Sets or clears Ponder's VIRTUAL_PROPERTY model-data flag, when that property is available.
 */
final class VirtualRenderFlag {

    private VirtualRenderFlag() {}

    // resolved once, reflectively, so Ponder stays an optional dependency
    private static final ModelProperty<Boolean> VIRTUAL_PROPERTY = (ModelProperty<Boolean>) resolveVirtualProperty();

    private static ModelProperty<?> resolveVirtualProperty() {
        try {
            Class<?> helperClass = Class.forName("net.createmod.ponder.render.VirtualRenderHelper");
            Field field = helperClass.getField("VIRTUAL_PROPERTY");
            return (ModelProperty<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            return null; // Ponder absent
        }
    }

    /** Marks the model data virtual, if the property is available. */
    static ModelData markVirtual(ModelData data) {
        if (VIRTUAL_PROPERTY == null) return data;
        // Builds a new ModelData; the passed one is not altered.
        return data.derive().with(VIRTUAL_PROPERTY, true).build();
    }

    /**
     * Bracketed kinetic block models are drawn with the virtual flag cleared; every other
     * model keeps its data unchanged.
     */
    static ModelData unmarkForDrawing(Object model, ModelData data) {
        if (VIRTUAL_PROPERTY == null
                || !model.getClass().getSimpleName().equals("BracketedKineticBlockModel")) return data;
        return data.derive().with(VIRTUAL_PROPERTY, false).build();
    }
}
