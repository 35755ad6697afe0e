// Stand-in for the game's EditBox (not served by any registry): a single-line text field with a
// cursor, max length, filter, hint and change responder; typing and editing keys work while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /**
     * Unlike the game's EditBox, no filter predicate is checked here, so any text is stored after
     * being cut to maxLength.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /**
     * The select flag is ignored, since this stub keeps no selection, while the game's box extends
     * its highlight when the flag is true.
     */
    public void moveCursorToStart(boolean select) {
        setCursorPosition(0);
    }

    public void moveCursorToEnd(boolean select) {
        setCursorPosition(value.length());
    }

    /**
     * Unlike the game's filter, this one lets the section sign through, and no selected text is
     * replaced.
     */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127) allowed.append(c);
        int room = maxLength - value.length();
        String add = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        value = next;
        setCursorPosition(cursorPos + add.length());
        onValueChange(value);
    }

    public void deleteChars(int count) {
        int a = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int b = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        value = next;
        setCursorPosition(a);
        onValueChange(value);
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isVisible() || !isFocused()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        // Only these keys act here, while the game's box also handles Ctrl+A, Ctrl+X, Shift
        // selection and Ctrl word jumps.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 263 -> setCursorPosition(cursorPos - 1);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 268 -> moveCursorToStart(false);
            case 269 -> moveCursorToEnd(false);
            case 86 -> {
                if (!ctrl) return false;
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case 67 -> {
                if (!ctrl) return false;
                Minecraft.getInstance().keyboardHandler.setClipboard(value);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int inner = (int) mouseX - getX() - 4;
        setCursorPosition(font.plainSubstrByWidth(value, inner).length());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isVisible() || !clicked(mouseX, mouseY) || button != 0) return false;
        setFocused(true);
        onClick(mouseX, mouseY);
        return true;
    }

    /**
     * No frame, cursor or selection is drawn, and text always shows from its start instead of
     * scrolling to keep the cursor in view as the game's box does.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        int x = getX() + 4;
        int y = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, x, y, 0x707070);
        } else {
            g.drawString(font, font.plainSubstrByWidth(value, getInnerWidth()), x, y, 0xE0E0E0);
        }
    }

    public int getInnerWidth() {
        return width - 8;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, Component.translatable("narrator.select", getMessage()));
    }
}
