// Stand-in for the game's ObjectSelectionList (not served by any registry): a scrolling list of
// fixed-height rows with real layout (row tops, row left edge), hit testing, selection, scrolling
// (wheel, scrollbar drag, up/down keys) and rendering of the visible rows.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private boolean renderHeader;
    protected int headerHeight;
    private boolean scrolling;
    private E selected;
    private E focused;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void setRenderHeader(boolean renderHeader, int headerHeight) {
        this.renderHeader = renderHeader;
        this.headerHeight = renderHeader ? headerHeight : 0;
    }

    // ---- entries ----

    public List<E> children() {
        return children;
    }

    protected int getItemCount() {
        return children.size();
    }

    protected E getEntry(int index) {
        return children.get(index);
    }

    protected int addEntry(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    protected boolean removeEntry(E entry) {
        boolean removed = children.remove(entry);
        if (removed && entry == selected) setSelected(null);
        if (entry == focused) focused = null;
        clampScroll();
        return removed;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
        focused = null;
    }

    public void replaceEntries(Collection<E> entries) {
        clearEntries();
        for (E e : entries) addEntry(e);
        clampScroll();
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public E getFocused() {
        return focused;
    }

    // ---- layout ----

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight + headerHeight;
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    protected int getMaxPosition() {
        return children.size() * itemHeight + headerHeight;
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, getMaxScroll()));
    }

    private void clampScroll() {
        setScrollAmount(scrollAmount);
    }

    protected void centerScrollOn(E entry) {
        setScrollAmount(children.indexOf(entry) * itemHeight + itemHeight / 2.0 - height / 2.0);
    }

    protected void ensureVisible(E entry) {
        int index = children.indexOf(entry);
        int top = getRowTop(index);
        int above = top - getY() - 4 - itemHeight;
        if (above < 0) setScrollAmount(scrollAmount + above);
        int below = getBottom() - top - itemHeight - itemHeight;
        if (below < 0) setScrollAmount(scrollAmount - below);
    }

    /** The row under a point, or null (outside the rows' horizontal span or past the last row). */
    protected E getEntryAtPosition(double x, double y) {
        int half = getRowWidth() / 2;
        int center = getX() + width / 2;
        int offset = (int) Math.floor(y - getY()) - headerHeight + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        return x >= center - half && x <= center + half && offset >= 0 && index < children.size()
                && y >= getY() && y < getBottom() ? children.get(index) : null;
    }

    // ---- input ----

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isValidClickButton(button) || !isMouseOver(mouseX, mouseY)) return false;
        scrolling = button == 0 && mouseX >= getScrollbarPosition() && mouseX < getScrollbarPosition() + 6;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            focused = entry;
            setSelected(entry);
            return true;
        }
        return scrolling;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (focused != null) focused.mouseReleased(mouseX, mouseY, button);
        scrolling = false;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Unlike the game's list, the drag is not first offered to the focused row.
        if (button != 0 || !scrolling) return false;
        if (mouseY < getY()) setScrollAmount(0);
        else if (mouseY > getBottom()) setScrollAmount(getMaxScroll());
        else {
            int bar = Math.max(32, Math.min(height - 8, height * height / Math.max(1, getMaxPosition())));
            // The game lifts this step to at least 1.0, but here it can be smaller: height 100
            // with maxScroll 5 gives maxPosition 101, bar min(92, 99) = 92 and step 5/8 = 0.625,
            // where the game moves 1 per dragged pixel.
            double step = Math.max(1, getMaxScroll()) / (double) Math.max(1, height - bar);
            setScrollAmount(scrollAmount + dragY * step);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 264 && keyCode != 265 || children.isEmpty()) return false;
        int index = selected == null ? -1 : children.indexOf(selected);
        int next = Math.max(0, Math.min(children.size() - 1, index + (keyCode == 264 ? 1 : -1)));
        setSelected(children.get(next));
        ensureVisible(children.get(next));
        return true;
    }

    // ---- rendering ----

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the visible rows are drawn here, while the game's list also paints its background,
        // the outline around the selected row and the scrollbar.
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        g.enableScissor(getX(), getY(), getRight(), getBottom());
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight < getY() || top > getBottom()) continue;
            E e = children.get(i);
            e.render(g, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY, e == hovered, partialTick);
        }
        g.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        if (selected != null) out.add(NarratedElementType.TITLE, selected.getNarration());
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        ObjectSelectionList<E> list;

        public abstract void render(GuiGraphics g, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract Component getNarration();

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return list != null && list.getFocused() == this;
        }
    }
}
