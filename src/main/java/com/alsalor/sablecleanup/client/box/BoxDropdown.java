package com.alsalor.sablecleanup.client.box;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A button wired to a B.O.X. dropdown element: skin, label, and rect come from the element,
 * while the row list and selection stay adapter-controlled so the screen decides what can be picked.
 * The popup list is not a separate widget: it is painted through {@link #renderMenu}, lifted above
 * the rest of the screen.
 */
public class BoxDropdown extends AbstractButton {

	public final BoxElement e;

	private final IntConsumer onPick;
	private List<String> rows;
	private int sel;
	private boolean open;

	/** {@code onPick} fires with the row index after a selection. */
	public BoxDropdown(BoxElement e, IntConsumer onPick) {
		super(e.x(), e.y(), e.w(), e.h(), Component.literal(e.label()));
		this.e = e;
		this.onPick = onPick;
		// rows() builds a fresh list from the JSON each call, so this field doesn't follow later
		// JSON edits; setRows replaces it.
		this.rows = e.rows();
		// sel is not clamped to the row range, so narration and drawing must handle out-of-range
		// values.
		this.sel = (int) e.num("sel", 0);
		if (!e.tip().isEmpty()) setTooltip(Tooltip.create(Component.literal(e.tip())));
	}

	/** Replaces the menu rows. */
	public void setRows(List<String> rows) {
		// Copying makes later changes to the caller's list invisible here; List.copyOf rejects
		// null rows.
		this.rows = List.copyOf(rows);
	}

	/** The current rows. */
	public List<String> rows() {
		return rows;
	}

	/** The selected row index. */
	public int selected() {
		return sel;
	}

	/** Selects a row without firing the pick callback — for syncing from the model. */
	public void setSelected(int sel) {
		this.sel = sel;
	}

	/** Whether the popup list is showing. */
	public boolean isOpen() {
		return open;
	}

	/** Hides the popup. */
	public void close() {
		open = false;
	}

	/** A press toggles the popup. */
	@Override
	public void onPress() {
		open = !open;
	}

	/** True when a point is inside the open popup's rows, for the screen's click routing. */
	public boolean menuContains(double mx, double my) {
		return open && mx >= getX() && mx < getX() + getWidth()
				&& my >= getBottom() && my < getBottom() + BoxDraw.dropHeight(e, rows);
	}

	/** While open, any click closes the popup and is consumed; a left click on a row picks it. */
	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// Closed, the click goes through vanilla handling, which presses the button and opens the
		// popup.
		if (!open) return super.mouseClicked(mx, my, button);
		int row = BoxDraw.dropRowAt(e, getX(), getY(), getWidth(), getHeight(), rows, mx, my);
		// The popup closes before the row check so every outcome, hit or miss, leaves it shut.
		open = false;
		if (button != 0 || row < 0) return true; //a miss just closes, and still owns the click
		playDownSound(Minecraft.getInstance().getSoundManager());
		sel = row;
		// sel is set before the callback so onPick sees selected() already equal to the picked
		// row.
		onPick.accept(row);
		return true;
	}

	/** The closed face; the popup is painted separately by {@link #renderMenu}. */
	@Override
	protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		BoxDraw.dropdown(g, e, getX(), getY(), getWidth(), getHeight(), getMessage().getString(),
				rows, sel, !active, isHoveredOrFocused(), open);
	}

	/** Paints the popup list, lifted above the rest of the screen. */
	public void renderMenu(GuiGraphics g, int mouseX, int mouseY) {
		g.pose().pushPose();
		//above widgets drawn later, which would cover the rows otherwise
		g.pose().translate(0, 0, 300f);
		BoxDraw.dropList(g, e, getX(), getY(), getWidth(), getHeight(), rows, sel, mouseX, mouseY);
		g.pose().popPose();
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput out) {
		defaultButtonNarrationText(out);
	}

	@Override
	protected MutableComponent createNarrationMessage() {
		// An out-of-range selection narrates an empty choice rather than throwing.
		String choice = sel >= 0 && sel < rows.size() ? BoxDraw.plain(rows.get(sel)) : "";
		return wrapDefaultNarrationMessage(Component.literal(getMessage().getString() + ": " + choice));
	}
}
