/*
 * Browses the screenshot files, either as a scrollable five-column grid of thumbnails or as one
 * enlarged image with back, previous, next, copy and delete tools. load() lists the files into
 * Shot records and queues their thumbnail decodes on one daemon loader thread. Each decoded image
 * hops back to the game thread through minecraft.execute, and it is dropped if release() bumped
 * the generation counter in the meantime. filter() derives `shown` from `shots` by search text and
 * kind, and viewing, scroll and deleteArmed all refer into `shown`. init() therefore clamps
 * viewing, and then builds either the grid controls or the viewer toolbar; removed() frees the
 * textures and stops the loader.
 */
package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.client.box.BoxButton;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;
import com.alsalor.sablecleanup.config.SableCleanupConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/** The screenshot browser: a grid of tiles sized in frame 6, or an enlarged view with copy/delete. */
public final class ScreenshotGalleryScreen extends BoxScreen {
    private final Screen parent;

    /**
     * Pixel bounds handed to ScreenshotStore.thumbnail; the drawn size comes from the uploaded
     * texture's own width and height, not from these.
     */
    private static final int THUMB_PX_W = 408;
    private static final int THUMB_PX_H = 276;
    /**
     * Must match the layout's tiles: stepX measures shot-0 to shot-1, and stepY measures shot-0 to
     * shot-5, so index 5 starts the second row.
     */
    private static final int COLUMNS = 5;

    private static final ResourceLocation INSET = ResourceLocation.fromNamespaceAndPath("sablecleanup", "box/inset");
    /**
     * Indexed by showKind: 0 keeps every shot, 1 keeps non-GIFs and 2 keeps GIFs, because filter()
     * tests gif == (showKind == 2).
     */
    private static final String[] SHOW = {"all", "pictures", "GIFs"};

    private static final String SNAP_TIP =
            "Size of new snaps from the 3D view (height; the width follows the view)."
                    + " 4K can stutter on laptops.";

    /**
     * One listed file with its display name, formatted date and full dimensions; texture, width
     * and height stay empty until its thumbnail is registered on the game thread.
     */
    private static final class Shot {
        final Path path;
        final String name, date;
        final boolean gif;

        final int fullW, fullH;

        ResourceLocation texture; // null until the background thumbnail decode arrives
        int width, height;

        /**
         * dimensions is read as {width, height}, so it needs at least two entries.
         */
        Shot(Path path, String name, String date, int[] dimensions) {
            this.path = path;
            this.name = name;
            this.date = date;
            gif = ScreenshotStore.isGif(path);
            fullW = dimensions[0];
            fullH = dimensions[1];
        }
    }

    /**
     * Filled in ScreenshotStore.list() order; a shot's index there also names its thumbnail
     * texture "gallery/<index>".
     */
    private final List<Shot> shots = new ArrayList<>();
    private List<Shot> shown = List.of();
    /**
     * One thread runs the tasks in the order they were queued, so the prune queued at the end of
     * load() runs after that load's thumbnail decodes. As a daemon, it never keeps the JVM alive.
     */
    private final ExecutorService loader =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Sable Cleanup screenshot loader");
                t.setDaemon(true);
                return t;
            });

    /**
     * Volatile because the loader thread reads it in loadOffThread's first check while the game
     * thread bumps it.
     */
    private volatile int generation; // bumped by release(); stale loads discard their result
    private ResourceLocation viewerTexture; // full-size (fitted) image of the viewed still
    private int viewerW, viewerH;
    private Shot viewerFor; // which still viewerTexture holds (avoids re-decoding)
    /**
     * Always an index into `shown`, so anything that rebuilds `shown` must re-clamp it (init and
     * delete do).
     */
    private int viewing = -1; // index into `shown`; -1 = grid
    private GifPlayer player; // non-null while a GIF is on screen
    private Shot playerFor; // which GIF `player` belongs to

    private int scroll;

    private String searchText = "";
    private int showKind;
    private String status = "";
    private long statusUntil;
    private boolean deleteArmed;

    /**
     * Like a Supplier, but it may throw IOException, which loadOffThread catches and logs.
     */
    private interface ImageSource {
        NativeImage get() throws IOException;
    }

    public ScreenshotGalleryScreen(Screen parent) {
        super("gallery", Component.literal("Sable Cleanup - Gallery"));
        this.parent = parent;
    }

    private void load() {
        // Releasing first frees the old textures and bumps the generation before `gen` is
        // captured, so decodes still queued from an earlier load see a stale number and skip their
        // work.
        release();
        int gen = generation;
        SimpleDateFormat format = new SimpleDateFormat("MMM d, HH:mm", Locale.ROOT);
        try {
            List<Path> files = ScreenshotStore.list();
            for (int i = 0; i < files.size(); i++) {
                Path file = files.get(i);
                // Strips the extension, and 114 then strips a trailing "_dddd-dd-dd_dd-dd-dd"
                // stamp plus an optional "_n" suffix. For example, "castle" + stamp + "_2.png" is
                // shown as "castle", while a name that is only a stamp keeps its base.
                String base = file.getFileName().toString().replaceFirst("\\.(png|gif)$", "");
                String build =
                        base.replaceFirst("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}(_\\d+)?$", "");
                Shot shot = new Shot(
                        file,
                        build.isEmpty() ? base : build,
                        format.format(new Date(ScreenshotStore.modified(file))),
                        ScreenshotStore.dimensions(file));
                shots.add(shot);
                // The ids reuse list indexes, so a reload registers the same names again;
                // release() has already let go of the previous ones.
                ResourceLocation id =
                        ResourceLocation.fromNamespaceAndPath("sablecleanup", "gallery/" + i);
                loader.execute(() -> loadOffThread(
                        gen,
                        () -> ScreenshotStore.thumbnail(file, THUMB_PX_W, THUMB_PX_H),
                        image -> {
                            UploadedTexture texture = new UploadedTexture(image);
                            minecraft.getTextureManager().register(id, texture);
                            shot.texture = id;
                            shot.width = texture.width;
                            shot.height = texture.height;
                        }));
            }
            // Drop thumbnails whose screenshots are gone, off the game thread.
            loader.execute(() -> {
                try {
                    ScreenshotStore.pruneThumbnails(files);
                } catch (IOException e) {
                    SableCleanupTools.LOGGER.warn("Couldn't tidy screenshot thumbnails", e);
                }
            });
        } catch (IOException e) {
            // On a listing failure, `shots` stays empty and filter() below yields an empty grid
            // with the "No screenshots yet" text.
            setStatus("Couldn't read the screenshots folder: " + e.getMessage());
        }
        // Runs at once, so tiles appear with "Loading..." until each texture arrives.
        filter();
    }

    /** Decode off-thread; keep the pixels only if no {@link #release()} happened meanwhile. */
    private void loadOffThread(int gen, ImageSource source, Consumer<NativeImage> use) {
        if (gen != generation) {
            return;
        }
        NativeImage image;
        try {
            image = source.get();
        } catch (IOException | RuntimeException e) {
            SableCleanupTools.LOGGER.warn("Couldn't load a screenshot", e);
            return;
        }
        // Texture registration is done on the game thread; `use` runs there too.
        minecraft.execute(() -> {
            if (gen != generation) {
                image.close();
                return;
            }
            use.accept(image);
        });
    }

    private void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        // Cleared even when no player exists, so a GIF that failed to open is tried again the next
        // time it is viewed.
        playerFor = null;
    }

    private void closeViewerImage() {
        if (viewerTexture != null) {
            minecraft.getTextureManager().release(viewerTexture);
            viewerTexture = null;
        }
        viewerFor = null;
    }

    private void release() {
        // Bumped before anything is freed, so a decode finishing right now is discarded by
        // loadOffThread rather than registered into a cleared list.
        generation++;
        closePlayer();
        closeViewerImage();
        for (Shot shot : shots) {
            if (shot.texture != null) {
                minecraft.getTextureManager().release(shot.texture);
            }
        }
        shots.clear();
        shown = List.of();
    }

    private void filter() {
        // Trimmed and lower-cased, so the match is a case-insensitive substring test on the
        // display name; an empty query keeps everything.
        String query = searchText.toLowerCase(Locale.ROOT).trim();
        shown = shots.stream()
                .filter(s -> query.isEmpty() || s.name.toLowerCase(Locale.ROOT).contains(query))
                .filter(s -> showKind == 0 || s.gif == (showKind == 2))
                .toList();
        // A shorter list can make the old offset overshoot; maxScroll reads the new `shown`, so
        // this must come after the assignment.
        scroll = Math.min(scroll, maxScroll());
    }

    @Override
    protected void init() {
        super.init();
        // init also runs on every rebuildWidgets and resize. Only an empty `shots` triggers a
        // listing, so an empty folder is listed again on each re-layout.
        if (shots.isEmpty()) {
            load(); // first open; keep the textures across resizes/re-layouts
        }
        // A reload or filter can shrink `shown` below the viewed index; falling back to the grid
        // keeps renderViewer's shown.get in range.
        if (viewing >= shown.size()) {
            viewing = -1;
        }

        claim(
                "frame",
                "frame-7",
                "frame-8",
                "frame-9",
                "frame-10",
                "frame-11",
                "count");
        for (int i = 0; i < 8; i++) {
            claim("shot-" + i);
        }

        // rebuildWidgets re-runs init, which re-clamps viewing against the reloaded list and
        // refreshes the toolbar's enabled states.
        button("refresh", b -> {
            load();
            rebuildWidgets();
        });
        button("open-folder", b -> openFolder())
                .setTooltip(Tooltip.create(Component.literal("Open the screenshots folder")));

        if (viewing < 0) {
            EditBox search = search("search");
            search.setValue(searchText);
            search.setResponder(text -> {
                searchText = text;
                filter();
            });
            Button show = button("show", b -> {
                // Cycles 0, 1, 2, 0 and relabels the button in place, without a widget rebuild.
                showKind = (showKind + 1) % SHOW.length;
                b.setMessage(Component.literal("Show: " + SHOW[showKind]));
                filter();
            });
            show.setMessage(Component.literal("Show: " + SHOW[showKind]));

            Button size = button("snap-size", b -> {
                var setting = SableCleanupConfig.SNAP_RESOLUTION;
                // Advances the resolution setting with next() and saves it at once, so the change
                // persists without a separate apply step.
                setting.set(setting.get().next());
                setting.save();
                b.setMessage(snapSizeLabel());
            });
            size.setMessage(snapSizeLabel());
            size.setTooltip(Tooltip.create(Component.literal(SNAP_TIP)));
        } else {
            // Viewer: the search column becomes a toolbar.
            claim("search", "show", "snap-size");
            BoxElement look = el("show"); // the Show button: a tool-sized starting point
            int x = el("search").x();
            // The tools are laid out left to right from the search element's x, each 4 px past the
            // previous button's right edge. The fixed-width arrows advance by 30, which is 26 wide
            // plus 4.
            x = tool(look, x, 60, "< Back", b -> showGrid()).getRight() + 4;
            // Previous is disabled on the first shown image and next on the last, matching the
            // clamp in step().
            tool(look, x, 26, "<", b -> step(-1)).active = viewing > 0;
            x += 30;
            tool(look, x, 26, ">", b -> step(1)).active = viewing < shown.size() - 1;
            x += 30;
            x = tool(look, x, 86, "Copy image", b -> copy()).getRight() + 4;
            // The label follows deleteArmed; delete() rebuilds the widgets so the first click
            // turns it into the confirm prompt.
            tool(look, x, 110, deleteArmed ? "Confirm delete?" : "Delete", b -> delete());
        }
    }

    /** A viewer toolbar button: the Show button's styling, at an explicit spot and width. */
    private BoxButton tool(BoxElement look, int x, int w, String label, Button.OnPress onPress) {
        BoxButton b = new BoxButton(look, onPress);
        b.setX(x);
        b.setWidth(w);
        b.setMessage(Component.literal(label));
        b.setTooltip(null);
        return addRenderableWidget(b);
    }

    /** When reached from the tabbed main screen, this screen is a visitor of those tabs. */
    @Override
    protected boolean tabAllowed(String id) {
        // Without the tabbed main screen as parent, only the builds and gallery tabs are offered,
        // and openTab treats builds as a plain return to the parent.
        return parent instanceof SableListScreen main ? SableTabs.allowed(id, main) : id.equals("tab-builds") || id.equals("tab-gallery");
    }

    @Override
    protected void openTab(String id) {
        if (parent instanceof SableListScreen main) {
            SableTabs.open(id, main);
        } else if (id.equals("tab-builds")) {
            onClose();
        }
    }

    private static Component snapSizeLabel() {
        return Component.literal("Resolution: "
                + SableCleanupConfig.SNAP_RESOLUTION.get().label);
    }

    private void showGrid() {
        // Frees only the GIF player and the full-size texture; the thumbnails stay registered for
        // the grid.
        closePlayer();
        closeViewerImage();
        viewing = -1;
        deleteArmed = false;
        rebuildWidgets();
    }

    private void step(int by) {
        // Clamped to 0..shown.size()-1; for example, step(-1) at index 0 stays at 0. Disarming
        // means a pending confirmation never carries over to another image.
        viewing = Math.max(0, Math.min(shown.size() - 1, viewing + by));
        deleteArmed = false;
        rebuildWidgets();
    }

    private void openFolder() {
        try {
            Util.getPlatform().openFile(ScreenshotStore.dir().toFile());
        } catch (IOException e) {
            setStatus("Couldn't open the folder: " + e.getMessage());
        }
    }

    private void copy() {
        Shot shot = shown.get(viewing);
        setStatus("Copying...");
        // The clipboard result can complete off the game thread, so the status and fallback
        // clipboard write are moved back onto it.
        ImageClipboard.copy(shot.path).thenAccept(ok -> minecraft.execute(() -> {
            if (ok) {
                setStatus("Copied image to clipboard.");
            } else {
                // Fall back to putting the file path on the clipboard.
                minecraft.keyboardHandler.setClipboard(shot.path.toAbsolutePath().toString());
                setStatus("No image clipboard tool found (Linux: install wl-clipboard or"
                        + " xclip) - copied the file path instead.");
            }
        }));
    }

    private void delete() {
        // Two-click deletion: the first click only arms the flag and relabels the button, and the
        // second click removes the file and its thumbnail.
        if (!deleteArmed) {
            deleteArmed = true;
            rebuildWidgets();
            return;
        }
        Shot shot = shown.get(viewing);
        try {
            closePlayer(); // let go of an open GIF before deleting its file
            Files.deleteIfExists(shot.path);
            ScreenshotStore.deleteThumbnail(shot.path);
            setStatus("Deleted " + shot.path.getFileName() + ".");
        } catch (IOException e) {
            setStatus("Couldn't delete: " + e.getMessage());
        }
        deleteArmed = false;
        int keep = viewing;
        // The reload rebuilds `shown` with the same search and kind. The old index is clamped:
        // deleting index 3 of four leaves three, so viewing becomes 2, and an empty list returns
        // to the grid.
        load();
        viewing = shown.isEmpty() ? -1 : Math.min(keep, shown.size() - 1);
        rebuildWidgets();
    }

    private void setStatus(String text) {
        status = text;
        // The status banner is drawn only while the clock is before this moment, which is six
        // seconds from now.
        statusUntil = System.currentTimeMillis() + 6000L;
    }

    /** The vertical band on screen where tiles may show: inside frame 6's content box. */
    private int[] area() {
        // Returns {top, bottom} of frame 6's content box in screen y; cTop and cInset default to
        // 6.
        BoxElement f = el("frame-6");
        return new int[] {
            f.y() + (int) f.num("cTop", 6),
            f.y() + f.h() - (int) f.num("cInset", 6)
        };
    }

    private int stepX() {
        return el("shot-1").x() - el("shot-0").x();
    }

    private int stepY() {
        return el("shot-5").y() - el("shot-0").y();
    }

    /**
     * Before init there is no layout to measure, so there is no scroll.
     */
    private int maxScroll() {
        if (layout == null || shown.isEmpty()) {
            return 0;
        }
        BoxElement cell = el("frame-7");
        int[] a = area();
        // Rows are rounded up; for example, 12 shots over 5 columns make 3 rows.
        int rows = (shown.size() + COLUMNS - 1) / COLUMNS;
        // The last row's cell bottom, plus the same gap that sits above the first row (cell.y() -
        // a[0]), so fully scrolled the padding matches at both ends.
        int bottom = cell.y() + (rows - 1) * stepY() + cell.h() + (cell.y() - a[0]);
        return Math.max(0, bottom - a[1]);
    }

    private int shotAt(double mx, double my) {
        int[] a = area();
        // Points outside the band are rejected, so tiles scrolled out of view under the scissor
        // can't be clicked.
        if (my < a[0] || my >= a[1]) {
            return -1;
        }
        BoxElement cell = el("frame-7");
        for (int i = 0; i < shown.size(); i++) {
            int x = cell.x() + (i % COLUMNS) * stepX();
            // Uses the same placement as renderGrid, including the scroll, so hit-testing matches
            // what is drawn.
            int y = cell.y() + (i / COLUMNS) * stepY() - scroll;
            if (mx >= x && mx < x + cell.w() && my >= y && my < y + cell.h()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int[] a = area();
        BoxElement big = el("frame-6");
        int cx = big.x() + big.w() / 2;

        if (viewing >= 0) {
            renderViewer(g);
        } else if (shown.isEmpty()) {
            g.drawCenteredString(
                    font,
                    shots.isEmpty()
                            ? "No screenshots yet - press \"Snap\" in the 3D view to take one."
                            : "No matches.",
                    cx,
                    (a[0] + a[1]) / 2,
                    0xA0A0A0);
        } else {
            renderGrid(g, mouseX, mouseY);
        }

        BoxElement count = el("count");
        // Reads "N of M pictures" only while a filter hides some shots; the plural follows the
        // total, not the shown count.
        BoxDraw.text(g, count, shown.size()
                + (shown.size() == shots.size() ? "" : " of " + shots.size())
                + " picture" + (shots.size() == 1 ? "" : "s"), count.color(0xFFFFFF));
        if (System.currentTimeMillis() < statusUntil) {
            BoxElement banner = el("frame-3");
            // Right-aligned to end 6 px left of frame 3, on the same line as the count.
            BoxDraw.string(g, status, banner.x() - 6 - BoxDraw.textW(status, 1f), count.y() + 1, 0xFFC040, true, 1f);
        }
    }

    private void renderGrid(GuiGraphics g, int mouseX, int mouseY) {
        BoxElement cell = el("frame-7");
        BoxElement tile = el("shot-0");
        int[] a = area();
        int hot = shotAt(mouseX, mouseY);
        // Clips to the band across the full width, so partly scrolled rows are cut at its edges.
        g.enableScissor(0, a[0], width, a[1]);
        for (int i = 0; i < shown.size(); i++) {
            int dx = (i % COLUMNS) * stepX();
            int dy = (i / COLUMNS) * stepY() - scroll;
            // Skips rows lying wholly above or below the band; a row touching an edge is still
            // drawn and clipped.
            if (cell.y() + dy + cell.h() < a[0] || cell.y() + dy > a[1]) {
                continue; // outside the visible band
            }
            g.pose().pushPose();
            // frame-7 is drawn at its layout spot, so the pose is shifted to place the copy for
            // tile i.
            g.pose().translate(dx, dy, 0);
            BoxDraw.frame(g, cell);
            g.pose().popPose();
            Shot shot = shown.get(i);
            tile(g, shot, tile.x() + dx, tile.y() + dy, tile.w(), tile.h(), tile.ts(), tile.lh(10), i == hot);
        }
        g.disableScissor();
    }

    private void tile(GuiGraphics g, Shot shot, int x, int y, int w, int h, float k, int lh, boolean hot) {
        g.fill(x, y, x + w, y + h, 0xFF202020);
        blitFitted(g, shot.texture, shot.width, shot.height, x, y, w, h);
        BoxDraw.string(
                g, BoxDraw.fit(shot.name, w - 10, k), x + 5, y + h - (2 * lh + 4) + 2, 0xFFFFFF, true, k);
        BoxDraw.string(g, BoxDraw.fit(shot.date, w - 10, k), x + 5, y + h - lh - 1, 0x8F8A80, true, k);
        if (shot.gif) {
            g.fill(x + 3, y + 3, x + 3 + (int) BoxDraw.textW("GIF", k) + 6, y + 14, 0x99000000);
            BoxDraw.string(g, "GIF", x + 6, y + 5, 0xF0B040, true, k);
        }
        // The inset sprite is drawn after the image so its border overlays the picture edges.
        BoxDraw.sprite(g, INSET, x, y, w, h);
        if (hot) {
            g.renderOutline(x, y, w, h, 0xFFFFFFFF);
        }
    }

    /**
     * Shows the thumbnail until something better is ready. A GIF opens its own player once per
     * shot and advances it each frame, while a still queues one full-size decode the first time it
     * is drawn.
     */
    private void renderViewer(GuiGraphics g) {
        Shot shot = shown.get(viewing);
        ResourceLocation texture = shot.texture;
        int tw = shot.width;
        int th = shot.height;

        if (shot.gif) {
            if (playerFor != shot) {
                closePlayer();
                playerFor = shot;
                try {
                    player = new GifPlayer(
                            shot.path,
                            ResourceLocation.fromNamespaceAndPath("sablecleanup", "gallery/playing"));
                } catch (IOException | RuntimeException e) {
                    // On failure, playerFor still names this shot, so it isn't retried every
                    // frame; the title then says the first frame is shown.
                    SableCleanupTools.LOGGER.warn("Couldn't play GIF {}", shot.path, e);
                }
            }
            if (player != null) {
                player.tick();
                texture = player.texture();
                tw = player.width();
                th = player.height();
            }
        } else {
            if (viewerFor != shot) {
                closeViewerImage();
                viewerFor = shot;
                int gen = generation;
                // The window's framebuffer size bounds the decode, so the full image is never
                // larger than the window.
                int maxW = minecraft.getWindow().getWidth();
                int maxH = minecraft.getWindow().getHeight();
                ResourceLocation id =
                        ResourceLocation.fromNamespaceAndPath("sablecleanup", "gallery/view");
                loader.execute(() -> loadOffThread(
                        gen,
                        () -> ScreenshotStore.fit(ScreenshotStore.read(shot.path), maxW, maxH),
                        image -> {
                            // step() doesn't bump the generation, so only this check notices that
                            // the user moved on before the decode finished.
                            if (viewerFor != shot) { // another shot is viewed now
                                image.close();
                                return;
                            }
                            UploadedTexture full = new UploadedTexture(image);
                            // Every still reuses "gallery/view"; closeViewerImage released the
                            // previous one before this decode was queued.
                            minecraft.getTextureManager().register(id, full);
                            viewerTexture = id;
                            viewerW = full.width;
                            viewerH = full.height;
                        }));
            }
            if (viewerTexture != null) {
                texture = viewerTexture;
                tw = viewerW;
                th = viewerH;
            }
        }

        // Frame 6's content box seen as one big tile.
        BoxElement big = el("frame-6");
        int[] a = area();
        // The image box is frame 6's content box inset 4 px more on each side; the title takes the
        // top 18 px.
        int inset = (int) big.num("cInset", 6);
        int x = big.x() + inset + 4;
        int w = big.w() - 2 * inset - 8;
        String title = shot.name + "   (" + shot.fullW + " x " + shot.fullH + ", " + shot.date
                + (shot.gif
                        ? (player != null ? ", GIF" : ", GIF - couldn't play, first frame shown")
                        : "") + ")";
        g.drawCenteredString(font, title, x + w / 2, a[0] + 5, 0xFFFFFF);

        int y = a[0] + 18;
        int h = a[1] - 4 - y;
        g.fill(x, y, x + w, y + h, 0xFF202020);
        blitFitted(g, texture, tw, th, x, y, w, h);
        BoxDraw.sprite(g, INSET, x, y, w, h);
    }

    /** Blit centered and scaled to fit the box, keeping the aspect ratio. */
    private void blitFitted(GuiGraphics g, ResourceLocation texture, int tw, int th, int x, int y, int w, int h) {
        // A missing texture or a zero size means the decode hasn't arrived or failed, so the
        // placeholder is shown instead.
        if (texture == null || tw <= 0 || th <= 0) {
            g.drawCenteredString(font, "Loading...", x + w / 2, y + h / 2 - 4, 0x808080);
            return;
        }
        // The scale fits inside the box with a 1 px margin per side. For example, a 408x276 image
        // in a 200x150 box uses min(198/408, 148/276) ≈ 0.485, drawing 198x133 at offsets 1 and 8.
        float scale = Math.min((w - 2f) / tw, (h - 2f) / th);
        int dw = Math.max(1, (int) (tw * scale));
        int dh = Math.max(1, (int) (th * scale));
        RenderSystem.enableBlend();
        g.blit(texture, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, 0, 0, tw, th, tw, th);
        RenderSystem.disableBlend();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a toolbar or search click never opens a tile.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (viewing < 0 && button == 0) {
            int index = shotAt(mouseX, mouseY);
            if (index >= 0) {
                viewing = index;
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (viewing >= 0) {
            // In the viewer, the wheel pages through images: scrolling up goes to the previous
            // one.
            step(scrollY > 0 ? -1 : 1);
        } else if (el("frame-6").contains(mouseX, mouseY)) {
            // Scrolls the grid 30 px per wheel notch, only over frame 6, clamped to 0..maxScroll;
            // the event is consumed either way.
            scroll = (int) Math.max(0, Math.min(maxScroll(), scroll - scrollY * 30));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (viewing >= 0) {
            // Escape leaves the viewer for the grid instead of closing the screen; in the grid it
            // falls through to the default handling.
            if (keyCode == InputConstants.KEY_ESCAPE) {
                showGrid();
                return true;
            }
            if (keyCode == InputConstants.KEY_LEFT) {
                step(-1);
                return true;
            }
            if (keyCode == InputConstants.KEY_RIGHT) {
                step(1);
                return true;
            }
            if (keyCode == InputConstants.KEY_C && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
                copy();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the gallery instead of closing to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // The generation bump makes pending decodes drop their images; shutdownNow then discards
        // tasks still in the queue.
        release(); // textures, player, pending decodes - one call
        loader.shutdownNow();
        super.removed();
    }
}
