/*
 * Builds the Sable schematics tab. On each init and Refresh it asks the server for the file list,
 * filters that list by the search text into a scrollable table, and on a row click requests the
 * file's compressed NBT for preview unless the file is over 4 MB. Replies arrive through
 * onSchematicList and onSchematicPreviewData, which parse the palette, blocks and sub levels into
 * viewport parts. The selected file name is the shared key: preview replies for any other name are
 * dropped, and clearSelection resets details, delete arming and the viewport together. Files
 * dropped onto the window go through a GLFW callback, which init installs once and removed
 * restores and frees.
 */
package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.client.box.BoxButton;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;
import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.diagram.DiagramViewport;
import com.alsalor.sablecleanup.diagram.SchematicDeletePayload;
import com.alsalor.sablecleanup.diagram.SchematicFileEntry;
import com.alsalor.sablecleanup.diagram.SchematicImportPayload;
import com.alsalor.sablecleanup.diagram.SchematicListRequestPayload;
import com.alsalor.sablecleanup.diagram.SchematicPreviewRequestPayload;
import com.alsalor.sablecleanup.diagram.SchematicUploadPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;

/**
 * The Schematics tab: lists the server's schematic files, previews the selected one and lets
 * the user upload, delete or import them. Opened via {@link SableTabs}.
 */
public final class SchematicsScreen extends BoxScreen {
    /** Files larger than this are not requested for preview. */
    private static final long MAX_PREVIEW_BYTES = 4 * 1024 * 1024;
    /**
     * ARGB colour of the centred status messages in the preview pane: no selection, loading and no
     * visible blocks.
     */
    private static final int IDLE = 0x80AADDFF;
    /**
     * Text colour of the delete-confirmation banner drawn over the preview.
     */
    private static final int ORANGE = 0xFFC040;

    /** State of the preview pane. */
    private enum State { NONE, LOADING, TOO_LARGE, FAILED, READY }

    /**
     * Formats the Saved row as a short month name, the day, then 24-hour time, in the viewer's own
     * time zone and always with English month names.
     */
    private static final DateTimeFormatter SAVED = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());

    /**
     * The list screen this tab returns to on close; it also answers the permission checks and the
     * tab rules.
     */
    private final SableListScreen main;
    /** Closed on removal and on every selection change via {@link #clearSelection()}. */
    private final DiagramViewport viewport = new DiagramViewport();

    /**
     * Latest list from the server; it stays empty until the first reply arrives.
     */
    private List<SchematicFileEntry> entries = List.of();
    /**
     * Kept across resizes because init writes it back into the rebuilt search box.
     */
    private String searchText = "";
    /**
     * Offset into the table; renderBackground clamps it every frame, so the input handlers may
     * push it out of range.
     */
    private int scroll;
    /**
     * File name, with extension, of the selected row, or null. Entries are looked up by this name
     * rather than held, so a refreshed list keeps the selection while the name still exists.
     */
    private String selectedName;
    /**
     * Moves from NONE to LOADING and then to READY or FAILED, or goes straight to TOO_LARGE;
     * clearSelection resets it to NONE.
     */
    private State state = State.NONE;
    /**
     * Namespaces of palette blocks that this client's block registry lacks, in the order they were
     * first seen.
     */
    private List<String> missingMods = List.of();
    /**
     * Total block count across the main structure and every sub level.
     */
    private int blockCount;
    /**
     * Size of the top-level structure only; null until a preview is ready.
     */
    private Vec3i size;
    /** Set after the first delete click: a second on the same row completes it. */
    private String deleteConfirmName;
    /** The local schematics folder, when the server runs inside this client (singleplayer). */
    private Path folder;
    /**
     * Native callback owned by this screen; it is non-null from its creation in init until removed
     * frees it.
     */
    private GLFWDropCallback dropCallback;
    /** The window's drop callback before this screen set its own; put back when the screen goes. */
    private GLFWDropCallback previousDrop;
    /**
     * Kept so that updateWidgets can change their active state, label and tooltip each frame.
     */
    private BoxButton uploadButton;
    private BoxButton deleteButton;
    private BoxButton folderButton;
    /**
     * Last tooltip text set per widget, so an unchanged tooltip is not rebuilt every frame.
     */
    private final Map<AbstractWidget, String> tips = new HashMap<>();

    public SchematicsScreen(SableListScreen main) {
        super("schematics", Component.literal("Sable Cleanup - Schematics"));
        this.main = main;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize with new widget objects, so the old keys are dropped
        // rather than left to pile up.
        tips.clear();

        claim("table", "name", "r-size", "r-saved", "r-by", "sprite");

        // Preview background: dark blue under a light-cyan grid.
        BoxElement preview = el("preview");
        preview.json.addProperty("bgColor", "#1A3A6E");
        preview.json.addProperty("gridColor", "#AADDFF");
        preview.json.addProperty("gridAlpha", 10);

        EditBox search = search("search");
        search.setValue(searchText);
        // Each edit restarts the table at the top of the newly filtered list.
        search.setResponder(s -> {
            searchText = s;
            scroll = 0;
        });

        // Only sends the request; the table changes when onSchematicList is called with the reply.
        button("refresh", b -> requestList());
        uploadButton = button("upload", b -> onUpload());
        deleteButton = button("delete", b -> onDelete());
        // Does nothing when the folder is not local; updateWidgets also disables the button in
        // that case.
        folderButton = button("open-folder", b -> {
            if (folder != null) Util.getPlatform().openFile(folder.toFile());
        });

        // Files dropped onto the window are read here and sent to the server as imports.
        folder = localFolder();
        // init runs again on every resize, so the drop callback is created and registered only
        // once. removed() is the one place that puts the previous one back and frees it.
        if (dropCallback == null) {
            dropCallback = GLFWDropCallback.create((window, count, names) -> {
                List<Path> paths = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // The native name array is only valid during this callback, so each path is
                    // copied into a Path here before the work is deferred.
                    paths.add(Path.of(GLFWDropCallback.getName(names, i)));
                }
                // Handle the files on the main thread.
                Minecraft.getInstance().execute(() -> onFilesDropped(paths));
            });
            // glfwSetDropCallback returns the callback it replaced, possibly null, which removed
            // puts back.
            previousDrop = GLFW.glfwSetDropCallback(minecraft.getWindow().getWindow(), dropCallback);
        }

        // Every init, including the ones after a resize, fetches the list again.
        requestList();
    }

    /**
     * Create's schematics folder, only known when the server runs inside this client; null
     * otherwise or when the folder doesn't exist.
     */
    private static Path localFolder() {
        // Only an integrated server shares this machine's disk; with a remote server there is no
        // folder to open.
        Path dir = Minecraft.getInstance().hasSingleplayerServer() ? CreateCompat.schematicsDir() : null;
        return dir != null && Files.isDirectory(dir) ? dir : null;
    }

    private void requestList() {
        // While waiting for the reply nothing is cleared, so the old table stays visible.
        PacketDistributor.sendToServer(new SchematicListRequestPayload());
    }

    @Override
    public void removed() {
        // Releases the preview mesh when the screen goes away.
        viewport.close();
        if (dropCallback != null) {
            // Restore the previous callback before freeing, so GLFW never calls into freed native memory.
            GLFW.glfwSetDropCallback(minecraft.getWindow().getWindow(), previousDrop);
            dropCallback.free();
            // Nulling the field lets a later init on this same object register a fresh callback.
            dropCallback = null;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Closing goes back to the list screen instead of leaving the GUI.
        minecraft.setScreen(main);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a singleplayer world running while the tab is open.
        return false;
    }

    @Override
    protected boolean tabAllowed(String id) {
        return SableTabs.allowed(id, main);
    }

    @Override
    protected void openTab(String id) {
        SableTabs.open(id, main);
    }

    // --- packet callbacks ------------------------------------------------------------

    public void onSchematicList(List<SchematicFileEntry> newEntries) {
        // List.copyOf makes an unmodifiable snapshot and rejects null elements.
        entries = List.copyOf(newEntries);
        // Checked again because the folder may have come into existence since init.
        folder = localFolder();
        // The selected file may have been deleted.
        if (selectedName != null && selectedEntry() == null) clearSelection();
    }

    /**
     * Linear scan by name. It returns null when nothing is selected or the file has left the list,
     * and it is called several times per frame.
     */
    private SchematicFileEntry selectedEntry() {
        for (SchematicFileEntry e : entries) {
            if (e.name().equals(selectedName)) return e;
        }
        return null;
    }

    private List<SchematicFileEntry> shown() {
        // Case-insensitive substring match on the name without .nbt, so an empty or blank query
        // keeps every entry. For example, the query " Tower" trims to "tower" and matches
        // "MyTower.nbt".
        String q = searchText.trim().toLowerCase(Locale.ROOT);
        return entries.stream()
                .filter(e -> displayName(e.name()).toLowerCase(Locale.ROOT).contains(q))
                .toList();
    }

    /** Table rows: "name|size|age". */
    private static List<String> rows(List<SchematicFileEntry> shown) {
        // For example, a 2048-byte "bridge.nbt" saved three hours ago becomes "bridge|2.0 KB|3
        // hours ago".
        return shown.stream()
                .map(e -> displayName(e.name()) + "|" + formatSize(e.sizeBytes()) + "|" + ago(e.lastModifiedMs()))
                .toList();
    }

    private void select(SchematicFileEntry entry) {
        // Clearing first drops the previous preview and any armed delete before the new name is
        // set.
        clearSelection();
        selectedName = entry.name();
        // Oversized files are never requested, and the pane shows their size instead. The limit is
        // 4,194,304 bytes, so a file of exactly that size is still fetched.
        if (entry.sizeBytes() > MAX_PREVIEW_BYTES) {
            state = State.TOO_LARGE;
            return;
        }
        state = State.LOADING;
        // onSchematicPreviewData matches the reply by name, so a slow reply for a file selected
        // earlier is ignored.
        PacketDistributor.sendToServer(new SchematicPreviewRequestPayload(entry.name()));
    }

    private void clearSelection() {
        selectedName = null;
        deleteConfirmName = null;
        missingMods = List.of();
        blockCount = 0;
        size = null;
        // Frees the baked mesh so that the next bake starts from nothing.
        viewport.close();
        state = State.NONE;
    }

    private void onUpload() {
        // Only the name is sent; upload progress is later read from UploadHud in updateWidgets.
        if (selectedName != null) PacketDistributor.sendToServer(new SchematicUploadPayload(selectedName));
    }

    private void onDelete() {
        if (selectedName == null) return;
        // Arming holds only for the name selected at the first click. select clears it, so
        // switching rows and coming back needs two clicks again.
        if (selectedName.equals(deleteConfirmName)) {
            PacketDistributor.sendToServer(new SchematicDeletePayload(selectedName));
            // The selection is dropped at once, but the row stays in the table until a new list
            // arrives.
            clearSelection();
        } else {
            deleteConfirmName = selectedName;
        }
    }

    private void onFilesDropped(List<Path> paths) {
        for (Path path : paths) {
            String name = path.getFileName().toString();
            if (!name.endsWith(".nbt")) continue;  // only .nbt files are imported; others are skipped
            byte[] data;
            try {
                // The whole file is read into memory before its size is checked.
                data = Files.readAllBytes(path);
            } catch (IOException e) {
                chat("[Sable] Could not read " + name + ": " + e.getMessage());
                continue;
            }
            // Checked here so oversized files are never sent.
            if (data.length > 256000) {
                chat("[Sable] " + name + " is too large to import (max 256 KB, the same as Create's Schematic Table).");
                continue;
            }
            // One payload per file, carrying the name as dropped and the raw bytes, which are
            // neither decompressed nor parsed here.
            PacketDistributor.sendToServer(new SchematicImportPayload(name, data));
        }
    }

    private void chat(String text) {
        // The message is silently dropped when there is no player, for example when no world is
        // loaded.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal(text));
        }
    }

    public void onSchematicPreviewData(String fileName, byte[] compressedNbt) {
        if (!fileName.equals(selectedName) || minecraft == null || minecraft.level == null) return; // stale reply, or no level
        CompoundTag tag;
        try (ByteArrayInputStream in = new ByteArrayInputStream(compressedNbt)) {
            // readCompressed expects GZIP-compressed NBT, and unlimitedHeap lifts the reader's
            // memory quota. Runtime errors are caught as well, so malformed data ends as FAILED
            // instead of escaping.
            tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        } catch (IOException | RuntimeException e) {
            state = State.FAILED;
            return;
        }
        // Block lookup from the level's registries, passed to readBlocks for the main structure
        // and for each sub level.
        HolderGetter<Block> blockLookup = minecraft.level.registryAccess().lookupOrThrow(Registries.BLOCK);

        // Palette entries whose block doesn't exist (mod not installed).
        Set<String> missing = new LinkedHashSet<>();
        Set<Integer> missingPaletteIndices = new HashSet<>();
        // A missing or differently typed list comes back empty, so a schematic without a palette
        // reports no missing mods.
        ListTag paletteNbt = tag.getList("palette", Tag.TAG_COMPOUND);
        for (int pi = 0; pi < paletteNbt.size(); pi++) {
            // tryParse returns null for an unparsable name, and such entries are skipped rather
            // than reported.
            ResourceLocation rl = ResourceLocation.tryParse(paletteNbt.getCompound(pi).getString("Name"));
            if (rl != null && !BuiltInRegistries.BLOCK.containsKey(rl)) {
                // The namespace is reported as the mod, so "somemod:gear" adds "somemod", and the
                // set keeps each namespace once.
                missing.add(rl.getNamespace());
                // Block entries refer to the palette by this index through their state field.
                missingPaletteIndices.add(pi);
            }
        }
        // Positions of the blocks that use a missing palette entry, outlined in the preview.
        List<BlockPos> missingPositions = new ArrayList<>();
        // The block list is only scanned when at least one palette entry is missing.
        if (!missingPaletteIndices.isEmpty()) {
            ListTag blocksNbt = tag.getList("blocks", Tag.TAG_COMPOUND);
            for (int bi = 0; bi < blocksNbt.size(); bi++) {
                CompoundTag blockTag = blocksNbt.getCompound(bi);
                // A block with no state field reads as 0, the first palette entry.
                if (missingPaletteIndices.contains(blockTag.getInt("state"))) {
                    // Positions are x, y, z in that order.
                    ListTag posNbt = blockTag.getList("pos", Tag.TAG_INT);
                    // Coordinates missing from a short pos list read as 0.
                    missingPositions.add(new BlockPos(posNbt.getInt(0), posNbt.getInt(1), posNbt.getInt(2)));
                }
            }
        }
        List<DiagramViewport.Part> parts = new ArrayList<>();
        List<StructureTemplate.StructureBlockInfo> blocks = SableListScreen.readBlocks(blockLookup, tag);
        parts.add(new DiagramViewport.Part(null, blocks, SableListScreen.readSize(tag), new Matrix4f()));
        // Each sub level is first rotated by its orientation quaternion (x, y, z, w) about its own
        // origin and then moved to its position, since translation(...).rotate(...) applies the
        // rotation to points first.
        for (Tag nested : tag.getList("sub_levels", Tag.TAG_COMPOUND)) {
            // getList with TAG_COMPOUND only yields compound elements, so the cast holds.
            CompoundTag sub = (CompoundTag) nested;
            CompoundTag p = sub.getCompound("position");
            CompoundTag o = sub.getCompound("orientation");
            parts.add(new DiagramViewport.Part(null, SableListScreen.readBlocks(blockLookup, sub), SableListScreen.readSize(sub),
                    new Matrix4f()
                            .translation((float) p.getDouble("x"), (float) p.getDouble("y"), (float) p.getDouble("z"))
                            .rotate(new Quaternionf((float) o.getDouble("x"), (float) o.getDouble("y"), (float) o.getDouble("z"), (float) o.getDouble("w")))));
        }
        // For example, a 120-block main structure with two sub levels of 30 and 10 blocks gives
        // 160.
        blockCount = parts.stream().mapToInt(part -> part.blocks().size()).sum();
        // The size shown in the tooltip is the top-level one; sub levels do not enlarge it.
        size = SableListScreen.readSize(tag);
        missingMods = List.copyOf(missing);
        // The bake happens after every field is set, and READY is assigned last, so drawing and
        // input only use the viewport once it holds this schematic.
        viewport.bake(parts, missingPositions);
        state = State.READY;
    }

    // --- drawing ---------------------------------------------------------------------

    /** The preview area inside the frame's one-pixel border. */
    private int[] viewRect() {
        BoxElement v = el("preview");
        // For example, a preview element at (10, 20) sized 200 x 100 gives the inner rectangle
        // (11, 21, 198, 98).
        return new int[] {v.x() + 1, v.y() + 1, v.w() - 2, v.h() - 2};
    }

    /** Button states and tooltips, recomputed every frame. Upload stays disabled while an
     * upload is in progress. */
    private void updateWidgets() {
        // Depends on the entry still being in the list, not just on a name being set.
        boolean has = selectedEntry() != null;
        // Both upload and delete require the schematic_manage permission.
        boolean manage = main.hasPermission("schematic_manage");
        int uploading = UploadHud.uploadingPercent();

        // A negative percent means no upload is running; otherwise the label shows the progress,
        // for example "Uploading 42%".
        uploadButton.active = has && manage && uploading < 0;
        uploadButton.setMessage(Component.literal(uploading < 0 ? uploadButton.e.label() : "Uploading " + uploading + "%"));
        deleteButton.active = has && manage;
        folderButton.active = folder != null;

        // Tooltips are only replaced when their text changes.
        tip(deleteButton, deletePending()
                ? "Click again to permanently delete this schematic file."
                : "Delete this schematic file from the server. Click once to arm, again to confirm.");
        tip(folderButton, folder != null
                ? "Open the schematics folder."
                : "The schematics folder is on the server, not on this computer.");
    }

    private boolean deletePending() {
        return selectedName != null && selectedName.equals(deleteConfirmName);
    }

    private void tip(AbstractWidget widget, String text) {
        // Map.put returns the previous text, so a Tooltip is built only when the text differs or
        // the widget is new.
        if (!text.equals(tips.put(widget, text))) widget.setTooltip(Tooltip.create(Component.literal(text)));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs before super.render draws the widgets, so state changes show in the same frame.
        updateWidgets();
        super.render(g, mouseX, mouseY, partialTick);
        BoxElement sprite = el("sprite");
        // The missing-mods tooltip wins over the size tooltip, and both wrap at 200 pixels.
        if (selectedEntry() != null && !missingMods.isEmpty() && sprite.contains(mouseX, mouseY)) {
            setTooltipForNextRenderPass(font.split(Component.literal(
                    "Missing mods: " + String.join(", ", missingMods) + "\nTheir blocks are outlined in the preview."), 200));
        } else if (state == State.READY && size != null && el("name").contains(mouseX, mouseY)) {
            // For example, 1234 blocks in a 5 x 7 x 9 structure read "1,234 blocks, 5 x 7 x 9".
            setTooltipForNextRenderPass(font.split(Component.literal(String.format(Locale.ROOT, "%,d blocks, %d x %d x %d",
                    blockCount, size.getX(), size.getY(), size.getZ())), 200));
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        BoxElement table = el("table");
        List<SchematicFileEntry> shown = shown();
        List<String> rows = rows(shown);
        // Clamped to 0 through maxScroll here, because scrolling and filtering change the offset
        // without bounds; the outer max keeps it at 0 even if maxScroll were negative.
        scroll = Math.max(0, Math.min(scroll, BoxDraw.maxScroll(table, rows)));
        // indexOf gives -1 when nothing is selected or the selected file is filtered out.
        BoxDraw.table(g, table, rows, shown.indexOf(selectedEntry()), scroll);
        // Drawn in the background pass, so the widgets that super.render draws appear on top.
        renderView(g);
        renderDetails(g);
    }

    private void renderDetails(GuiGraphics g) {
        BoxElement name = el("name");
        SchematicFileEntry sel = selectedEntry();
        if (sel == null) {
            // Grey placeholder in the name slot; fit shortens text to the element's width.
            BoxDraw.text(g, name, BoxDraw.fit("No schematic selected", name.w(), name.ts()), 0x8F8A80);
            return;
        }
        BoxDraw.text(g, name, BoxDraw.fit(displayName(sel.name()), name.w(), name.ts()), 0xFFFFFF);

        BoxElement size = el("r-size");
        BoxElement saved = el("r-saved");
        BoxElement by = el("r-by");
        BoxDraw.row(g, size, size.label(), formatSize(sel.sizeBytes()));
        BoxDraw.row(g, saved, saved.label(), SAVED.format(Instant.ofEpochMilli(sel.lastModifiedMs())));
        BoxDraw.row(g, by, by.label(), "Unknown"); // the entries carry no author
        // The warning sprite is only drawn when mods are missing.
        if (!missingMods.isEmpty()) BoxDraw.spriteElement(g, el("sprite"));
    }

    private void renderView(GuiGraphics g) {
        int[] r = viewRect();
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int cx = x + w / 2, messageY = y + h / 2;
        switch (state) {
            case NONE -> g.drawCenteredString(font, "Select a schematic to preview", cx, messageY, IDLE);
            case LOADING -> g.drawCenteredString(font, "Loading...", cx, messageY, IDLE);
            case TOO_LARGE -> {
                SchematicFileEntry sel = selectedEntry();
                // Falls back to "?" when the entry is no longer in the list.
                centered(g, "Too big to preview (" + (sel == null ? "?" : formatSize(sel.sizeBytes()))
                        + "; the limit is 4 MB).", cx, messageY, w);
            }
            case FAILED -> centered(g, "Couldn't read this schematic file.", cx, messageY, w);
            case READY -> {
                if (viewport.hasMesh()) {
                    // Flushes pending GUI draws so they land before the viewport renders directly.
                    g.flush();
                    viewport.render(x, y, w, h);
                } else {
                    g.drawCenteredString(font, "No visible blocks", cx, messageY, IDLE);
                }
            }
        }
        // The banner sits 26 pixels below the top of the preview on a translucent dark strip,
        // whatever the preview state.
        if (deletePending()) {
            int my = y + 26;
            g.fill(x, my - 4, x + w, my + 12, 0xC0101010);
            // Cut to the pane width minus 8 pixels so it never overflows.
            g.drawCenteredString(font, font.plainSubstrByWidth(
                    "Click delete again to delete " + displayName(selectedName) + ".", w - 8), cx, my, ORANGE);
        }
    }

    private void centered(GuiGraphics g, String text, int cx, int messageY, int w) {
        // Starts one line above the centre and steps 10 pixels per wrapped line, with 8 pixels of
        // margin on each side.
        int lineY = messageY - 10;
        for (FormattedCharSequence line : font.split(Component.literal(text), w - 16)) {
            g.drawCenteredString(font, line, cx, lineY, 0xFFAA55);
            lineY += 10;
        }
    }

    // --- input -----------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        BoxElement table = el("table");
        if (button == 0 && table.contains(mouseX, mouseY)) {
            List<SchematicFileEntry> shown = shown();
            // Hit testing uses the same rows as drawing so the two match; a miss gives a negative
            // index.
            int i = BoxDraw.rowAt(table, rows(shown), scroll, mouseX, mouseY);
            // Clicking the row that is already selected does nothing, so no new preview is fetched
            // and an armed delete stays armed.
            if (i >= 0 && !shown.get(i).name().equals(selectedName)) select(shown.get(i));
            // Any left click inside the table is consumed, even one on empty space.
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (state == State.READY && el("preview").contains(mouseX, mouseY)) {
            if (button == 0) {
                // Left drag rotates by the negated deltas; right drag pans, scaled by the preview
                // height.
                viewport.rotate((float) -dragX, (float) -dragY);
                return true;
            }
            if (button == 1) {
                viewport.pan((float) dragX, (float) dragY, viewRect()[3]);
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (el("table").contains(mouseX, mouseY)) {
            // Scrolling up, which gives a positive scrollY, moves toward the top by 16 per notch;
            // the next renderBackground enforces the bounds.
            scroll -= (int) (scrollY * 16.0);
            return true;
        }
        if (state == State.READY && el("preview").contains(mouseX, mouseY)) {
            viewport.zoom((float) scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // --- helpers ---------------------------------------------------------------------

    private static String displayName(String fileName) {
        // Only a trailing ".nbt" is removed, so "house.nbt" becomes "house" and "house.schem"
        // stays unchanged.
        return fileName.endsWith(".nbt") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    /** Base-1024, one decimal. */
    private static String formatSize(long bytes) {
        // For example, 1536 bytes shows "1.5 KB" and 3,145,728 bytes shows "3.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static String ago(long ms) {
        // Clamped at 0, so a timestamp in the future reads "0 minutes ago". Each unit rounds down
        // and the largest non-zero unit wins, so 90 minutes gives "1 hour ago" and 59 seconds
        // gives "0 minutes ago".
        long diff = Math.max(0, System.currentTimeMillis() - ms);
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (days > 0) return days + (days == 1 ? " day ago" : " days ago");
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours > 0) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
    }
}
