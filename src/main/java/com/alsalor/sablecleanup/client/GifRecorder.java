package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.alsalor.sablecleanup.SableCleanupTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Records screenshot-sized {@link NativeImage}s into an animated GIF.
 *
 * Each render-thread {@link #addFrame} copies the pixels and queues them; a single worker
 * thread downsamples, quantises and writes the frames in order, so palette searching,
 * dithering and disk I/O stay off the render thread.
 *
 * Palettes are built by a population-weighted median cut over the box-averaged frame.
 * Pixels close to a palette entry take it directly; the rest receive an ordered dither.
 * Frames that the previous palette still describes well reuse it.
 */
final class GifRecorder {
    /**
     * The single thread keeps frame writes in submission order and confines writer, out, palette
     * and lookup to one thread; as a daemon it will not hold the JVM open if finish is never
     * called.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sablecleanup-gif");
        t.setDaemon(true);
        return t;
    });

    /** The backdrop colour (0x202020) that transparent pixels are composited onto. */
    private static final int BACKGROUND = 0x202020;

    private final Path file;
    private final int width;
    private final int height;
    private final int supersample;
    private final int delayCentis;

    private ImageWriter writer;
    private ImageOutputStream out;
    /** First I/O failure; later frames are skipped and {@link #finish} reports it. */
    private volatile IOException failure;
    private int frames;

    GifRecorder(Path file, int width, int height, int fps, int supersample) {
        this.file = file;
        this.width = width;
        this.height = height;
        this.supersample = Math.max(1, supersample);
        // GIF delays are whole centiseconds; 30 fps gives round(3.33) = 3, and anything above 50
        // fps is held at 2.
        this.delayCentis = Math.max(2, Math.round(100f / fps));

        // Opening the file runs on the worker too, so it is queued ahead of every frame and
        // finish, and a failure here makes every later frame skip.
        worker.execute(() -> {
            try {
                writer = ImageIO.getImageWritersByFormatName("gif").next();
                out = new FileImageOutputStream(file.toFile());
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
            } catch (IOException e) {
                failure = e;
            }
        });
    }

    /**
     * Incremented on the caller's thread and decremented on the worker, so it must be atomic;
     * frames itself is touched only by the caller.
     */
    private final AtomicInteger pending = new AtomicInteger();

    int frames() {
        return frames;
    }

    /** Frames captured but not yet written out; non-zero while the worker is catching up. */
    int pending() {
        return pending.get();
    }

    /**
     * Consumes {@code image} (closing it) on the render thread; the encode happens on the
     * worker.
     */
    void addFrame(NativeImage image) {
        int[] abgr;
        try (NativeImage source = image) {
            // Source frames must be exactly supersample times the output size, because downsample
            // indexes the array assuming that width.
            if (source.getWidth() != width * supersample || source.getHeight() != height * supersample) {
                return; // a frame of another size cannot join
            }
            // The copy is taken before try-with-resources closes the image, and only the copy
            // reaches the worker.
            abgr = source.getPixelsRGBA(); // copy now, while the native buffer is guaranteed alive
        }
        addPixels(abgr);
    }

    /** {@code abgr} is the supersampled ABGR pixel array; ownership transfers to the worker. */
    void addPixels(int[] abgr) {
        frames++;
        pending.incrementAndGet();
        worker.execute(() -> {
            try {
                // After the first I/O failure the queued frames are dropped, but pending still
                // falls back to zero through the finally.
                if (failure != null) {
                    return;
                }
                encode(abgr);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Worker-thread state. */
    private int[] palette;
    private byte[] lookup; // 5 bits per channel -> nearest palette index
    private IndexColorModel colorModel;

    private void encode(int[] abgr) {
        try {
            int[] rgb = downsample(abgr, width, height, supersample);
            // A null palette means this is the first frame, so a palette is always built before
            // the first write.
            int[] previous = palette;
            // Reuse the stored palette; rebuild only when it stops describing the frame
            // (checked on a sample of the pixels).
            if (previous == null || sampledError(rgb, previous, lookup) > REBUILD_MSE) {
                // 255 colours plus the reserved backdrop entry fill the 256 slots that an 8-bit
                // index allows.
                setPalette(withBackground(medianCut(rgb, 255)));
            }
            BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
            byte[] indices = ((DataBufferByte) frame.getRaster().getDataBuffer()).getData();
            dither(rgb, width, palette, lookup, indices);
            // Every frame carries its own metadata, and with it its own local colour table, so
            // palettes may differ between frames.
            writer.writeToSequence(new IIOImage(frame, null, frameMetadata(frame)), null);
        } catch (IOException e) {
            failure = e;
        }
    }

    /** Installs {@code colors} as the stored palette and rebuilds the lookup and colour model. */
    private void setPalette(int[] colors) {
        palette = colors;
        lookup = buildLookup(colors);
        // GIF colour tables are 2^(n+1) entries; size the model to the next power of two.
        int size = Math.max(2, Integer.highestOneBit(Math.max(1, colors.length - 1)) << 1);
        byte[] r = new byte[size];
        byte[] g = new byte[size];
        byte[] b = new byte[size];
        for (int i = 0; i < colors.length; i++) {
            r[i] = (byte) (colors[i] >> 16);
            g[i] = (byte) (colors[i] >> 8);
            b[i] = (byte) colors[i];
        }
        colorModel = new IndexColorModel(8, size, r, g, b);
    }

    /**
     * Box-averages each {@code factor}x{@code factor} block into one pixel, compositing the
     * game's alpha onto the backdrop first.
     */
    static int[] downsample(int[] abgr, int width, int height, int factor) {
        int srcW = width * factor;
        int[] out = new int[width * height];
        int n = factor * factor;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < factor; dy++) {
                    // Source rows are factor times wider than the output; block (x, y) starts at
                    // row y*factor+dy, column x*factor.
                    int row = (y * factor + dy) * srcW + x * factor;
                    for (int dx = 0; dx < factor; dx++) {
                        // Alpha is composited before averaging, so a translucent pixel contributes
                        // its blend with the backdrop rather than its raw colour.
                        int c = overBackground(abgr[row + dx]);
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                }
                // Integer division truncates, so a block averaging 127.75 gives 127.
                out[y * width + x] = (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    /** A 5-bit-per-channel histogram bin. */
    private static int bin(int r, int g, int b) {
        // Each channel keeps its top 5 bits: red in bits 10-14, green 5-9, blue 0-4, which gives
        // 32768 bins.
        return (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
    }

    /**
     * Median-cut: repeatedly picks the box with the highest population times channel range
     * and splits it at its population median along its widest channel. The histogram is
     * 32^3 bins, so this scales with the number of distinct colours, not pixel count.
     */
    static int[] medianCut(int[] rgb, int maxColors) {
        long[] count = new long[32 * 32 * 32];
        long[] sumR = new long[count.length];
        long[] sumG = new long[count.length];
        long[] sumB = new long[count.length];
        for (int c : rgb) {
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int bin = bin(r, g, b);
            count[bin]++;
            sumR[bin] += r;
            sumG[bin] += g;
            sumB[bin] += b;
        }
        List<int[]> boxes = new ArrayList<>(); // each: the filled histogram bins it holds
        // Only non-empty bins are kept, so an all-one-colour frame starts with a single one-bin
        // box that cannot be split.
        boxes.add(IntStream.range(0, count.length).filter(i -> count[i] > 0).toArray());

        while (boxes.size() < maxColors) {
            int pick = -1;
            long bestScore = 0;
            int bestAxis = 0;
            for (int i = 0; i < boxes.size(); i++) {
                int[] box = boxes.get(i);
                // A one-bin box has no spread, so splitting it cannot separate any colours.
                if (box.length < 2) {
                    continue;
                }
                // The widest channel is where the split cuts.
                int axis = 0, spread = -1;
                for (int a = 0; a < 3; a++) {
                    int shift = 10 - 5 * a, lo = 31, hi = 0;
                    for (int bin : box) {
                        int v = (bin >> shift) & 31;
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                    if (hi - lo > spread) {
                        spread = hi - lo;
                        axis = a;
                    }
                }
                long pixels = 0;
                for (int bin : box) {
                    pixels += count[bin];
                }
                // Score by population times range along the widest channel.
                long score = pixels * (spread + 1);
                if (spread > 0 && score > bestScore) {
                    bestScore = score;
                    pick = i;
                    bestAxis = axis;
                }
            }
            if (pick < 0) {
                break; // no remaining box can be split - more entries cannot help
            }
            int shift = 10 - 5 * bestAxis;
            // Sorting on the 5-bit value of the chosen axis lets one running sum find the
            // population median.
            int[] box = Arrays.stream(boxes.get(pick)).boxed()
                    .sorted(Comparator.comparingInt(bin -> (bin >> shift) & 31))
                    .mapToInt(Integer::intValue).toArray();
            long total = 0;
            for (int bin : box) {
                total += count[bin];
            }
            long running = 0;
            int split = 1;
            // The loop stops one short of the end, so split is between 1 and length-1 and both
            // halves are non-empty.
            for (int i = 0; i < box.length - 1; i++) {
                running += count[box[i]];
                split = i + 1;
                // Split at the first bin where the running count reaches half; with counts 1, 1,
                // 10 that is after the third bin... clamped to 2, leaving the heavy bin on its
                // own.
                if (running * 2 >= total) {
                    break;
                }
            }
            boxes.set(pick, Arrays.copyOfRange(box, 0, split));
            boxes.add(Arrays.copyOfRange(box, split, box.length));
        }

        int[] palette = new int[boxes.size()];
        for (int i = 0; i < palette.length; i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int bin : boxes.get(i)) {
                n += count[bin];
                r += sumR[bin];
                g += sumG[bin];
                b += sumB[bin];
            }
            // Each entry is the mean of the colours its box holds, not the cell centre.
            palette[i] = n == 0 ? 0 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        }
        return palette;
    }

    /**
     * Maps every 5-bit-per-channel bin to its nearest palette entry (red, green and blue
     * weighted 2:4:3), so quantising a full frame is one table read per pixel.
     */
    static byte[] buildLookup(int[] palette) {
        byte[] lookup = new byte[32 * 32 * 32];
        for (int bin = 0; bin < lookup.length; bin++) {
            // Bin centres are used: value v maps to v*8+4, so bin 0 stands for level 4.
            int r = ((bin >> 10) & 31) << 3 | 4; // cell centre
            int g = ((bin >> 5) & 31) << 3 | 4;
            int b = (bin & 31) << 3 | 4;
            int best = 0, bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < palette.length; i++) {
                int dr = r - ((palette[i] >> 16) & 0xff);
                int dg = g - ((palette[i] >> 8) & 0xff);
                int db = b - (palette[i] & 0xff);
                // Weights 2:4:3 make green errors count most, matching the eye's higher
                // sensitivity to green.
                int d = dr * dr * 2 + dg * dg * 4 + db * db * 3;
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            lookup[bin] = (byte) best;
        }
        return lookup;
    }

    /** Mean squared quantisation error per channel, sampled at every 7th pixel. */
    static int sampledError(int[] rgb, int[] palette, byte[] lookup) {
        long sum = 0;
        int n = 0;
        for (int i = 0; i < rgb.length; i += 7) {
            int c = rgb[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // The lookup byte is masked with 0xff, because indices above 127 read back as negative
            // bytes.
            int p = palette[lookup[bin(r, g, b)] & 0xff];
            int dr = r - ((p >> 16) & 0xff), dg = g - ((p >> 8) & 0xff), db = b - (p & 0xff);
            sum += dr * dr + dg * dg + db * db;
            n++;
        }
        // With fewer than one pixel n is 0, and the error reads as 0, so an empty frame keeps the
        // old palette.
        return n == 0 ? 0 : (int) (sum / n / 3);
    }

    /** Palette entry 0 is reserved for the backdrop; real colours follow. */
    static int[] withBackground(int[] colors) {
        int[] out = new int[colors.length + 1];
        out[0] = BACKGROUND;
        System.arraycopy(colors, 0, out, 1, colors.length);
        return out;
    }

    /** 4x4 Bayer thresholds, 0..15. */
    private static final int[] BAYER = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5,
    };

    /**
     * A pixel within this per-channel distance of its nearest palette entry takes that
     * entry directly, without dither.
     */
    private static final int DIRECT_MATCH = 3;

    /** Amplitude of the ordered dither, in 8-bit channel steps. */
    private static final float DITHER = 12f;

    /** Sampled mean squared error above which the palette is rebuilt for a frame. */
    private static final int REBUILD_MSE = 150;

    /**
     * Writes palette indices for {@code rgb} into {@code indices}. Backdrop pixels take
     * entry 0, pixels close to their nearest entry take it directly, and the rest get a
     * 4x4 ordered dither that is identical from frame to frame.
     */
    static void dither(int[] rgb, int width, int[] palette, byte[] lookup, byte[] indices) {
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            // Pure-backdrop pixels go straight to entry 0 so large backgrounds never pick up
            // dither noise.
            if (c == BACKGROUND && palette[0] == BACKGROUND) {
                indices[i] = 0;
                continue;
            }
            // This is the same bin lookup as the dithered path, which keeps both paths consistent
            // on the same palette.
            int direct = lookup[bin(c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff)] & 0xff;
            int p = palette[direct];
            if (Math.abs((c >> 16 & 0xff) - ((p >> 16) & 0xff)) <= DIRECT_MATCH
                    && Math.abs((c >> 8 & 0xff) - ((p >> 8) & 0xff)) <= DIRECT_MATCH
                    && Math.abs((c & 0xff) - (p & 0xff)) <= DIRECT_MATCH) {
                indices[i] = (byte) direct;
                continue;
            }
            int x = i % width, y = i / width;
            // Centre the noise on zero so the flat areas' mean brightness is untouched.
            int bias = Math.round((BAYER[(y & 3) * 4 + (x & 3)] / 16f - 0.5f + 1f / 32f) * DITHER);
            int r = Math.min(255, Math.max(0, (c >> 16 & 0xff) + bias));
            int g = Math.min(255, Math.max(0, (c >> 8 & 0xff) + bias));
            int b = Math.min(255, Math.max(0, (c & 0xff) + bias));
            // No & 0xff is needed here because the byte is stored as it is.
            indices[i] = lookup[bin(r, g, b)];
        }
    }

    /** Writes the GIF trailer and returns {@code file} once everything is on disk. */
    CompletableFuture<Path> finish() {
        CompletableFuture<Path> done = new CompletableFuture<>();
        // Queued behind every pending frame, so the trailer is written only after all of them.
        worker.execute(() -> {
            try {
                IOException earlier = failure;
                if (earlier != null) {
                    throw earlier;
                }
                writer.endWriteSequence();
                out.close();
                writer.dispose();
                done.complete(file);
            } catch (IOException | RuntimeException e) {
                SableCleanupTools.LOGGER.error("GIF recording failed", e);
                try {
                    // The file is closed, then removed: a failed recording leaves no partial file behind.
                    if (out != null) {
                        out.close();
                    }
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
                if (writer != null) {
                    writer.dispose();
                }
                done.completeExceptionally(e);
            }
        });
        // shutdown still runs the tasks already queued, including this one, but accepts no more
        // frames.
        worker.shutdown();
        return done;
    }

    /** Composites one ABGR pixel over the backdrop. */
    static int overBackground(int abgr) {
        // NativeImage pixels are ABGR: red in the low byte, alpha in the high byte, read unsigned.
        int a = (abgr >>> 24);
        int r = abgr & 0xff;
        int g = (abgr >>> 8) & 0xff;
        int b = (abgr >>> 16) & 0xff;
        int br = (BACKGROUND >> 16) & 0xff;
        int bg = (BACKGROUND >> 8) & 0xff;
        int bb = BACKGROUND & 0xff;
        // a = 255 gives the pixel's own colour, and a = 0 gives 0x20 on every channel.
        return ((r * a + br * (255 - a)) / 255) << 16
                | ((g * a + bg * (255 - a)) / 255) << 8
                | ((b * a + bb * (255 - a)) / 255);
    }

    /** GIF89a GraphicControlExtension + loop extension, per frame. */
    private IIOMetadata frameMetadata(BufferedImage frame) throws IOException {
        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata metadata = writer.getDefaultImageMetadata(
                new ImageTypeSpecifier(frame), param);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);

        child(root, "ImageDescriptor").setAttribute("interlaceFlag", "FALSE");

        IIOMetadataNode gce = child(root, "GraphicControlExtension");
        // "none" leaves each frame in place.
        gce.setAttribute("disposalMethod", "none");
        gce.setAttribute("userInputFlag", "FALSE");
        gce.setAttribute("transparentColorFlag", "FALSE");
        gce.setAttribute("delayTime", Integer.toString(delayCentis));
        // Entry 0 is named but not used, because transparentColorFlag is false.
        gce.setAttribute("transparentColorIndex", "0");

        IIOMetadataNode appExtensions = child(root, "ApplicationExtensions");
        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
        loop.setAttribute("applicationID", "NETSCAPE");
        loop.setAttribute("authenticationCode", "2.0");
        // A one-byte sub-block ID followed by a two-byte little-endian count; a count of 0 means
        // loop forever.
        loop.setUserObject(new byte[]{1, 0, 0}); // loop sub-block; 0 = repeat forever
        appExtensions.appendChild(loop);

        metadata.setFromTree(format, root);
        return metadata;
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            // Any existing node is reused, so a default node is modified in place rather than
            // duplicated.
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

}
