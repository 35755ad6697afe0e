// Stand-in for the game's GuiGraphics (not served by any registry): paints nothing, but records every
// piece of text drawn (at its on-screen position) so a host can print what a screen shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class GuiGraphics {
    /**
     * Drawn text lives in static fields shared by every GuiGraphics; the game keeps no such
     * record.
     */
    private static List<DrawnText> frame = new ArrayList<>();
    private static List<DrawnText> lastFrame = List.of();

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** A piece of text drawn this frame, in GUI pixels. */
    public record DrawnText(String text, float x, float y, float width, int color) {
    }

    /** Ends the current frame: its text becomes {@link #lastFrame()}. The host calls this after each frame. */
    public static void endFrame() {
        // endFrame, lastFrame and lastFrameLines exist only in this stub and are not part of the
        // game's class.
        lastFrame = List.copyOf(frame);
        frame = new ArrayList<>();
    }

    public static List<DrawnText> lastFrame() {
        return lastFrame;
    }

    /** The last frame's text as lines, top to bottom, pieces on one row joined left to right. */
    public static List<String> lastFrameLines() {
        Map<Integer, List<DrawnText>> rows = new TreeMap<>();
        for (DrawnText t : lastFrame) rows.computeIfAbsent(Math.round(t.y()), k -> new ArrayList<>()).add(t);
        List<String> out = new ArrayList<>();
        for (List<DrawnText> row : rows.values()) {
            row.sort(Comparator.comparingDouble(DrawnText::x));
            StringBuilder line = new StringBuilder();
            float end = Float.NEGATIVE_INFINITY;
            for (DrawnText t : row) {
                if (!line.isEmpty() && t.x() - end >= Font.GLYPH_WIDTH) line.append("  ");
                line.append(t.text());
                end = t.x() + t.width();
            }
            out.add(line.toString());
        }
        return out;
    }

    private void record(String text, float x, float y, int width, int color) {
        if (text == null || text.isEmpty()) return;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        Vector3f to = pose.last().pose().transformPosition(x + width, y, 0, new Vector3f());
        frame.add(new DrawnText(text, at.x, at.y, to.x - at.x, color));
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, (float) x, (float) y, color, shadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        int w = font.width(text);
        record(text, x, y, w, color);
        return (int) x + w + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    /**
     * Paints nothing, unlike the game, which fills the rectangle; the outline, scissor, colour and
     * blit methods below are likewise empty here.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void setColor(float r, float g, float b, float a) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    /** Draws tooltip lines beside the mouse (recorded as text). */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        // Unlike the game, no background is drawn and the position is not kept inside the screen.
        // Lines start 12 pixels right of and 12 above the mouse, 10 pixels apart with this font.
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFFFF);
            y += font.lineHeight + 1;
        }
    }
}
