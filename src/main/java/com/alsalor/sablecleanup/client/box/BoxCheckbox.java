package com.alsalor.sablecleanup.client.box;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A checkbox button wired to a B.O.X. layout element: box, check mark, label, and tooltip come from the
 * element, while vanilla keeps hit-testing, keyboard toggling, and narration; the toggle callback is the
 * screen's.
 */
public class BoxCheckbox extends AbstractButton {

	public final BoxElement e;

	private final Consumer<Boolean> onChange;
	private boolean checked;

	public BoxCheckbox(BoxElement e, boolean checked, Consumer<Boolean> onChange) {
		super(e.x(), e.y(),
				Math.min(e.w(), Math.min(e.h(), 17) + 4 + (int) Math.ceil(BoxDraw.textW(e.label(), e.ts())) + 2),
				e.h(), Component.literal(e.label()));
		this.e = e;
		this.checked = checked;
		this.onChange = onChange;
		if (!e.tip().isEmpty()) setTooltip(Tooltip.create(Component.literal(e.tip())));
	}

	/** Whether the box is currently ticked. */
	public boolean checked() {
		return checked;
	}

	/** Sets the ticked state without firing the change callback. */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void onPress() {
		checked = !checked;
		// The callback fires after the flip, so it receives the new state.
		onChange.accept(checked);
	}

	@Override
	protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// The grey tint applies to everything the checkbox draws, and the reset after the draw
		// clears it so later widgets aren't tinted.
		if (!active) g.setColor(0.55f, 0.55f, 0.55f, 1f);
		BoxDraw.checkbox(g, e, getX(), getY(), getWidth(), getHeight(), getMessage().getString(), checked,
				active && isHoveredOrFocused());
		g.setColor(1f, 1f, 1f, 1f);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput out) {
		// optionStatus appends the on/off state so narration reports whether the box is ticked.
		out.add(NarratedElementType.TITLE, CommonComponents.optionStatus(getMessage(), checked));
		if (active) out.add(NarratedElementType.USAGE, Component.translatable(
				isFocused() ? "narration.checkbox.usage.focused" : "narration.checkbox.usage.hovered"));
	}
}
