package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's saved-screenshot folder, plus GIF-aware reading, downscaling and a
 * thumbnail cache.
 *
 * <p>Thumbnails live in {@code .thumbs} beside the shots as plain PNGs, and are
 * treated as stale whenever the source is newer — that mtime comparison is all
 * the cache invalidation there is.
 */
final class ScreenshotStore {
    /**
     * Second resolution keeps names from the same minute distinct; two saves in one second still
     * collide and get a numeric suffix in newFile.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private ScreenshotStore() {}

    static Path dir() throws IOException {
        return Files.createDirectories(FMLPaths.GAMEDIR.get().resolve("sablecleanup").resolve("screenshots"));
    }

    /** Writes {@code image} (closed) to a fresh timestamped PNG and returns its path. */
    static Path save(NativeImage image, String name) throws IOException {
        // The image is closed on every path, including when the write throws, so callers must not
        // use it after this call.
        try (image) {
            Path file = newFile(name, "png");
            image.writeToFile(file);
            return file;
        }
    }

    /** A collision-free {@code <name>_<timestamp>.<extension>} inside {@link #dir()}. */
    static Path newFile(String name, String extension) throws IOException {
        // Runs of disallowed characters collapse to one underscore, and leading or trailing
        // underscores are stripped, so "My Ship!" becomes "My_Ship" and a name of only symbols
        // falls back to "sublevel".
        String safe = name.replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        String base = (safe.isEmpty() ? "sublevel" : safe) + "_" + LocalDateTime.now().format(STAMP);
        Path file = dir().resolve(base + "." + extension);
        // Suffixes start at 2, so a clash gives name_stamp_2.png, then _3, and so on until a free
        // name is found.
        for (int i = 2; Files.exists(file); i++) file = dir().resolve(base + "_" + i + "." + extension);
        return file;
    }

    static boolean isGif(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    /** All shots, newest first. */
    static List<Path> list() throws IOException {
        try (Stream<Path> files = Files.list(dir())) {
            // The extension check is case-insensitive, so ".PNG" and ".Gif" are listed too; files
            // whose mtime can't be read sort as 0, so they come last.
            return files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).matches(".*\\.(png|gif)$"))
                    .sorted(Comparator.comparingLong(ScreenshotStore::modified).reversed())
                    .toList();
        }
    }

    /**
     * The thumbnail for {@code shot}, fitted to {@code maxW x maxH}, served from
     * the disk cache when that's still current.
     */
    static NativeImage thumbnail(Path shot, int maxW, int maxH) throws IOException {
        Path thumbs = dir().resolve(".thumbs");
        Path thumb = thumbs.resolve(shot.getFileName() + ".png");
        // Equal mtimes count as current, so a thumbnail written in the same millisecond as its
        // shot is reused.
        if (Files.exists(thumb) && modified(thumb) >= modified(shot)) {
            try (InputStream in = Files.newInputStream(thumb)) {
                return NativeImage.read(in);
            } catch (IOException ignored) {
                // Unreadable thumbnail: regenerate below.
            }
        }
        // fit closes the decoded full-size image when it shrinks it, so only the small copy is
        // left to the caller.
        NativeImage small = fit(read(shot), maxW, maxH);
        try {
            Files.createDirectories(thumbs);
            small.writeToFile(thumb);
        } catch (IOException e) {
            // The caller gets no image, so it is freed here.
            small.close();
            throw e;
        }
        return small;
    }

    /** Drops thumbnails whose shot no longer exists. */
    static void pruneThumbnails(List<Path> shots) throws IOException {
        Path thumbs = dir().resolve(".thumbs");
        if (!Files.isDirectory(thumbs)) return;
        Set<String> keep = new HashSet<>();
        // Thumbnail names are the shot's file name plus ".png", so "a.gif" maps to "a.gif.png" and
        // a PNG and a GIF with the same stem never share a thumbnail.
        shots.forEach(p -> keep.add(p.getFileName() + ".png"));
        try (Stream<Path> files = Files.list(thumbs)) {
            for (Path file : files.toList()) {
                if (!keep.contains(file.getFileName().toString())) Files.deleteIfExists(file);
            }
        }
    }

    /** Removes {@code shot}'s cached thumbnail. */
    static void deleteThumbnail(Path shot) throws IOException {
        Files.deleteIfExists(dir().resolve(".thumbs").resolve(shot.getFileName() + ".png"));
    }

    /** Decodes a saved PNG or GIF into a {@link NativeImage}. */
    static NativeImage read(Path shot) throws IOException {
        if (!isGif(shot)) {
            try (InputStream in = Files.newInputStream(shot)) {
                return NativeImage.read(in);
            }
        }
        // ImageIO returns only the first frame of an animated GIF, so the thumbnail and preview
        // are a still.
        BufferedImage frame = ImageIO.read(shot.toFile());
        if (frame == null) throw new IOException("unreadable GIF");
        NativeImage image = new NativeImage(frame.getWidth(), frame.getHeight(), false);
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int argb = frame.getRGB(x, y);
                // getRGB gives ARGB, and this swaps the red and blue bytes while keeping alpha and
                // green; 0xFF112233 becomes 0xFF332211.
                image.setPixelRGBA(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
            }
        return image;
    }

    /**
     * Shrinks {@code image} to fit {@code maxW x maxH} (aspect kept, never
     * upscaled), closing the input when a smaller copy is made.
     */
    static NativeImage fit(NativeImage image, int maxW, int maxH) {
        // The smaller ratio wins so both sides fit, and the cap at 1 means nothing is upscaled;
        // 1920x1080 into 320x240 gives scale 1/6 and 320x180.
        float scale = Math.min(1f, Math.min((float) maxW / image.getWidth(), (float) maxH / image.getHeight()));
        // The input is returned unchanged here, so the caller still owns it and it is not closed.
        if (scale >= 1f) return image;
        NativeImage out = new NativeImage(image.format(),
                Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), false);
        image.resizeSubRectTo(0, 0, image.getWidth(), image.getHeight(), out);
        image.close();
        return out;
    }

    /** Pixel {@code {width, height}} read straight from the file header, or zeros. */
    static int[] dimensions(Path shot) {
        try (InputStream in = Files.newInputStream(shot)) {
            byte[] h = in.readNBytes(24);
            // The GIF logical screen width and height are little-endian 16-bit values at bytes 6
            // to 9.
            if (isGif(shot) && h.length >= 10)
                return new int[]{h[6] & 0xFF | (h[7] & 0xFF) << 8, h[8] & 0xFF | (h[9] & 0xFF) << 8};
            if (h.length >= 24) {
                var b = ByteBuffer.wrap(h);
                // ByteBuffer is big-endian by default, which matches the PNG IHDR fields at
                // offsets 16 and 20.
                return new int[]{b.getInt(16), b.getInt(20)}; // PNG IHDR: width, height
            }
        } catch (IOException gone) {
            // Unreadable: fall back to zeros.
        }
        return new int[]{0, 0};
    }

    static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException gone) {
            // A vanished or unreadable file reads as time 0, so it sorts as oldest and its cached
            // thumbnail always counts as current.
            return 0L;
        }
    }
}
