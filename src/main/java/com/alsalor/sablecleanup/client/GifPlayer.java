package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.w3c.dom.Node;

/**
 * Animates a GIF into a registered dynamic texture. Decodes the GIF with
 * {@link ImageReader} and composites frames onto a canvas honoring each
 * frame's disposal method.
 */
final class GifPlayer implements AutoCloseable {

    private final ImageInputStream in;
    private final ImageReader reader;
    private final int frameCount;
    private final int[] delaysMs;
    private final int totalMs;
    private final BufferedImage canvas;
    private final NativeImage pixels;
    private final DynamicTexture texture;
    private final ResourceLocation id;
    private final long startMs = System.currentTimeMillis();

    private int shown = -1;
    private boolean clearAfterShown;
    /** The canvas from before the shown frame, when that frame's disposal restores it; else null. */
    private BufferedImage restoreAfterShown;
    private int lastX, lastY, lastW, lastH;

    /**
     * Open a GIF file, register its texture and draw the first frame.
     */
    GifPlayer(Path file, ResourceLocation id) throws IOException {
        in = ImageIO.createImageInputStream(file.toFile());
        try {
            // next() throws if no reader accepts the stream, so a file that isn't an image fails here
            // before anything is registered.
            reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in, false);
            // true asks the reader to scan the whole file for the exact frame count, and per-frame
            // metadata is read up front.
            frameCount = reader.getNumImages(true);
            if (frameCount < 1) {
                // Nothing has been registered yet at this point; close() skips releasing the texture
                // because id is still null.
                close();
                throw new IOException("GIF has no frames");
            }
            delaysMs = new int[frameCount];
            int total = 0;
            for (int i = 0; i < frameCount; i++) {
                int centis = intAttr(reader.getImageMetadata(i), "GraphicControlExtension", "delayTime", 10);
                // GIF delays are in hundredths of a second. A missing delay becomes 100 ms, and 0 or 1
                // is raised to 20 ms; for example, a delay of 5 gives 50 ms.
                delaysMs[i] = Math.max(20, centis * 10); // at least 20 ms per frame
                total += delaysMs[i];
            }
            totalMs = total;

            BufferedImage first = reader.read(0);
            // The canvas takes the larger of the first frame's size and the GIF's logical screen (other
            // images have none), so later frames placed at an offset still fit.
            IIOMetadata screen = reader.getStreamMetadata();
            int width = first.getWidth();
            int height = first.getHeight();
            if (screen != null) {
                width = Math.max(width, intAttr(screen, "LogicalScreenDescriptor", "logicalScreenWidth", 0));
                height = Math.max(height, intAttr(screen, "LogicalScreenDescriptor", "logicalScreenHeight", 0));
            }
            canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            pixels = new NativeImage(width, height, false);
            texture = new DynamicTexture(pixels);
            this.id = id;
            Minecraft.getInstance().getTextureManager().register(id, texture);
            advanceTo(0); // draw the first frame
        } catch (IOException | RuntimeException e) {
            // A file that fails here leaves no open stream behind. A GIF with no frames has had
            // close() already, and a second close would throw in place of e.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
    }

    ResourceLocation texture() {
        return id;
    }

    int width() {
        return canvas.getWidth();
    }

    int height() {
        return canvas.getHeight();
    }

    /**
     * Advance to the frame that should be on screen for the current wall-clock time.
     */
    void tick() {
        // Because every delay is at least 20 ms and there is at least one frame, totalMs is
        // positive and the modulo is defined. With delays 100/50/200 (350 total) and t=170, the
        // due frame is 2.
        long t = (System.currentTimeMillis() - startMs) % totalMs;
        int due = 0;
        // The last frame is never passed over, so rounding at the end of the loop still lands on a
        // valid index.
        while (due < frameCount - 1 && t >= delaysMs[due]) {
            t -= delaysMs[due];
            due++;
        }
        if (due != shown) {
            advanceTo(due);
        }
    }

    /**
     * Composite frames (applying disposal) onto the canvas up to {@code target}, then
     * upload. Restarts from frame 0 when looping backwards.
     */
    private void advanceTo(int target) {
        try {
            // Frames build on the ones before them, so going back in time has to rebuild from a
            // blank canvas starting at frame 0.
            if (target < shown || shown < 0) {
                // Looping (or first draw): reset to a clean canvas and start at frame 0.
                clear(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
                shown = -1;
                clearAfterShown = false;
                restoreAfterShown = null;
            }
            while (shown < target) {
                // Disposal of the previous frame is applied before the next frame is drawn, and
                // only over the area that frame covered.
                if (clearAfterShown) {
                    clear(canvas, lastX, lastY, lastW, lastH);
                }
                if (restoreAfterShown != null) {
                    canvas.setData(restoreAfterShown.getRaster());
                }
                int next = shown + 1;
                IIOMetadata meta = reader.getImageMetadata(next);
                BufferedImage frame = reader.read(next);
                lastX = intAttr(meta, "ImageDescriptor", "imageLeftPosition", 0);
                lastY = intAttr(meta, "ImageDescriptor", "imageTopPosition", 0);
                lastW = frame.getWidth();
                lastH = frame.getHeight();
                // A restore-to-previous frame is undone by putting back the canvas copied before it.
                restoreAfterShown = "restoreToPrevious".equals(attr(meta, "GraphicControlExtension", "disposalMethod"))
                        ? new BufferedImage(canvas.getColorModel(), canvas.copyData(null), false, null) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, lastX, lastY, null);
                g.dispose();
                clearAfterShown = "restoreToBackgroundColor"
                        .equals(attr(meta, "GraphicControlExtension", "disposalMethod"));
                shown = next;
            }
        } catch (IOException e) {
            // Frames after a failed read are not drawn and the upload is skipped; shown keeps the
            // last frame drawn, so a later tick retries from there.
            return; // keep showing the last uploaded frame
        }

        // Upload: swap red and blue to turn the ARGB canvas into NativeImage's ABGR.
        int w = canvas.getWidth();
        int[] argb = canvas.getRGB(0, 0, w, canvas.getHeight(), null, 0, w);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Alpha and green keep their places while red and blue swap; for example, 0xFF112233
            // becomes 0xFF332211.
            int abgr = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
            pixels.setPixelRGBA(i % w, i / w, abgr);
        }
        texture.upload();
    }

    private static void clear(BufferedImage image, int x, int y, int w, int h) {
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    private static String attr(IIOMetadata meta, String node, String attribute) {
        // The native GIF metadata tree is rebuilt on every lookup, and the first child with a
        // matching name is the one used.
        Node root = meta.getAsTree(meta.getNativeMetadataFormatName());
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals(node)) {
                Node value = child.getAttributes().getNamedItem(attribute);
                return value != null ? value.getNodeValue() : null;
            }
        }
        return null;
    }

    private static int intAttr(IIOMetadata meta, String node, String attribute, int fallback) {
        try {
            String value = attr(meta, node, attribute);
            // A missing or non-numeric attribute both give the fallback.
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public void close() {
        reader.dispose();
        try {
            in.close();
        } catch (IOException ignored) {
        }
        // The texture is released only after it has been registered, since id is set just before
        // registration.
        if (id != null) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }
}
