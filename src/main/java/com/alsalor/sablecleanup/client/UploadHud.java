package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.diagram.SchematicUploadProgressPayload;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The schematic-upload progress bar: a slim bar centred near the bottom of the screen.
 * Server {@link SchematicUploadProgressPayload}s drive it — -1 cancels, 100 or more completes, and
 * a new file restarts the bar from 0. The displayed value chases the target each frame, so progress
 * glides instead of stepping.
 */
public final class UploadHud {
    private static final int W = 120;
    private static final int H = 9;
    private static final int FROM_BOTTOM = 86;

    private static final int OUTLINE = 0x101418;
    private static final int TRACK = 0x262b33;
    private static final int STRIPE_A = 0x2e6bd6;
    private static final int STRIPE_B = 0x8ec5ff;
    private static final int CANCEL_TEXT = 0xc87070;

    private static final long HOLD_MS = 1000;
    private static final long FADE_MS = 1000;

    private enum Phase { NONE, RUNNING, DONE, CANCELLED }

    private static Phase phase = Phase.NONE;
    private static String name = "";
    private static int target;
    private static float shown;
    private static long lastFrame;
    private static long endedAt;

    private UploadHud() {}

    public static void onProgress(SchematicUploadProgressPayload payload) {
        String newName = payload.fileName().endsWith(".nbt")
                ? payload.fileName().substring(0, payload.fileName().length() - 4)
                : payload.fileName();
        if (payload.percent() == -1) {
            phase = Phase.CANCELLED;
            endedAt = Util.getMillis();
        } else if (payload.percent() >= 100) {
            phase = Phase.DONE;
            target = 100;
            endedAt = Util.getMillis();
        } else {
            // new file: reset rather than glide on from the previous one
            if (phase != Phase.RUNNING || !newName.equals(name)) shown = 0;
            phase = Phase.RUNNING;
            target = payload.percent();
        }
        name = newName;
    }

    /** The shown percentage while uploading, or -1 otherwise. */
    public static int uploadingPercent() {
        return phase == Phase.RUNNING ? Math.round(shown) : -1;
    }

    /** Hides the bar immediately. */
    public static void reset() {
        phase = Phase.NONE;
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // Capping dt at 250 ms stops a long pause from jumping the bar straight to its target.
        float dt = Math.min(now - lastFrame, 250) / 1000f;
        lastFrame = now;
        // lastFrame is still updated while hidden, so the first visible frame doesn't get a huge
        // dt.
        if (phase == Phase.NONE) return;

        // smooth approach toward the target
        float rate = 0.15f;
        // With a 0.15 s rate, about 63 percent of the remaining gap closes every 150 ms, whatever
        // the frame rate.
        shown += (target - shown) * (1f - (float) Math.exp(-dt / rate));

        float alpha = 1f;
        if (phase != Phase.RUNNING) {
            // t is negative during the hold, then runs from 0 to FADE_MS while alpha fades out.
            long t = now - endedAt - HOLD_MS;
            if (t >= FADE_MS) {
                phase = Phase.NONE;
                return;
            }
            alpha = t <= 0 ? 1f : 1f - t / (float) FADE_MS;
        }
        if (mc.options.hideGui) return;

        // Alpha is kept at 4 or above, because a near-zero alpha byte may be drawn as fully opaque
        // text.
        int a = Math.max(4, Math.round(alpha * 255)) << 24;
        int x = (g.guiWidth() - W) / 2;
        int y = g.guiHeight() - FROM_BOTTOM;

        g.fill(x, y, x + W, y + H, a | OUTLINE);
        g.fill(x + 1, y + 1, x + W - 1, y + H - 1, a | TRACK);

        int fill = Math.round(shown / 100f * (W - 2));
        if (fill > 0) {
            // solid base, then diagonal stripes scrolling while working
            g.fill(x + 1, y + 1, x + 1 + fill, y + H - 1, a | STRIPE_A);
            int scroll = phase == Phase.RUNNING ? (int) ((now / 125) % 8) : 0;
            for (int row = 0; row < H - 2; row++) {
                // Shifting each row by one makes the 4-on, 4-off stripes slant, and the scroll
                // moves them one pixel every 125 ms.
                int rx = (row + scroll) % 8;
                for (int sx = -rx; sx < fill; sx += 8) {
                    int l = Math.max(sx, 0);
                    int rgt = Math.min(sx + 4, fill);
                    if (rgt > l) g.fill(x + 1 + l, y + 1 + row, x + 1 + rgt, y + 2 + row, a | STRIPE_B);
                }
            }
        }

        Font font = mc.font;
        int percent = Math.round(shown);
        String text = switch (phase) {
            case DONE -> "Uploaded";
            case CANCELLED -> "Cancelled";
            default -> "Uploading " + name + " " + percent + "%";
        };
        // when the label is too wide for the bar, shrink to the bare percentage so
        // the % is never cut off (cap comfortably under the bar's inner width)
        if (phase == Phase.RUNNING && font.width(text) > W - 4) text = percent + "%";
        g.drawString(font, text, x + (W - font.width(text)) / 2, y + 1,
                a | (phase == Phase.CANCELLED ? CANCEL_TEXT : 0xFFFFFF), true);
    }
}
