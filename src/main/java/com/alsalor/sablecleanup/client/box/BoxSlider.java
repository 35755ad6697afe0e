/*
 * Wraps the vanilla slider so it sits on a layout slider element's box and shows
 * label.apply(value) as its text. It passes each applied value to onChange and leaves drawing to
 * BoxDraw.slider.
 */
package com.alsalor.sablecleanup.client.box;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A labelled slider for a layout {@code slider} element: same slot
 * geometry, the label f(value) drawn on the slot.
 */
public class BoxSlider extends AbstractSliderButton {

    public final BoxElement e;
    private final DoubleFunction<String> label;
    private final DoubleConsumer onChange;

    public BoxSlider(BoxElement e, double value, DoubleFunction<String> label,
                     DoubleConsumer onChange) {
        // The message starts empty, since label is not yet assigned during this call;
        // updateMessage below sets it once the fields are filled.
        super(e.x(), e.y(), e.w(), e.h(), Component.empty(), value);
        this.e = e;
        this.label = label;
        this.onChange = onChange;
        updateMessage();
        // A tooltip is attached only when the element has a non-empty tip.
        if (!e.tip().isEmpty()) setTooltip(Tooltip.create(Component.literal(e.tip())));
    }

    /** Current value in [0,1] — read it back when applying. */
    public double value() { return value; }

    @Override protected void updateMessage() { setMessage(Component.literal(label.apply(value))); }

    @Override protected void applyValue() { onChange.accept(value); }

    @Override public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Uses the widget's current position and size, not the element's, so a moved widget draws
        // where it now is.
        BoxDraw.slider(g, e, getX(), getY(), getWidth(), getHeight(),
            getMessage().getString(),
            value, isHoveredOrFocused());
    }
}
