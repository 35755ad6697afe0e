package com.alsalor.sablecleanup.client.box;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A vanilla Button wired to a B.O.X. layout element: the box says where the button sits, its label,
 * and its size; the functional behavior (the onPress action) is whatever the calling screen wires in.
 * Rendering swaps the stock grey chrome for {@link BoxDraw#button}, so the button keeps Minecraft's
 * hitbox, hover/focus states, narration, and key handling — only the look is the box's.
 */
public class BoxButton extends Button {

	public final BoxElement e;

	/** Builds a button from {@code e}'s rect and label; {@code onPress} is the screen's own action. */
	public BoxButton(BoxElement e, OnPress onPress) {
		// The rect is read once here; a later place() call moves elements but not this button's
		// position.
		super(e.x(), e.y(), e.w(), e.h(), Component.literal(e.label()), onPress, DEFAULT_NARRATION);
		this.e = e;
		if (!e.tip().isEmpty()) setTooltip(Tooltip.create(Component.literal(e.tip())));
	}

	@Override
	protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Disabled is passed as !active so the skin can grey the button without changing its
		// hitbox.
		BoxDraw.button(g, e, getX(), getY(), getWidth(), getHeight(), getMessage().getString(), !active,
				isHoveredOrFocused());
	}
}
