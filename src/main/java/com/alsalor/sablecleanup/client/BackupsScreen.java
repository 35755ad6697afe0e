/*
 * Shows the sub-level backup files the server lists, grouped into bulk operations and filtered by
 * a search box, with a 3D preview and a details panel for the one selected. The first init sends
 * list and action-log requests, tick repeats them every POLL_TICKS ticks, and the replies arrive
 * through onList, onData and onPreview. Each of those rebuilds three parallel row lists, which
 * both rendering and click handling read by the same index. Selecting a row asks the server for a
 * preview; its compressed NBT is decoded into the viewport and the detail metadata. Restore and
 * delete send payloads for the selected file, and delete needs a second click on the same
 * selection.
 */
package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.actions.SubLevelBackups;
import com.alsalor.sablecleanup.client.box.BoxButton;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;
import com.alsalor.sablecleanup.diagram.DiagramViewport;
import com.alsalor.sablecleanup.network.ActionLogPayloads;
import com.alsalor.sablecleanup.network.BackupPayloads;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Recycle bin: the backups written before Delete/Disassemble, with a 3D preview,
 * a readable breakdown, and restore/delete.
 */
public final class BackupsScreen extends BoxScreen {
    /** Levels saved within this gap of each other are one operation (a bulk). */
    private static final long BATCH_GAP_MS = 30_000L;

    private static final String LIST = "backupslist";
    private static final String VIEW = "backupscreenviewport";

    /**
     * Detail elements drawn by renderDetails; every id after the name text is filled through row()
     * with its element's own label.
     */
    private static final String[] DETAILS = {
        "sublevelnametext", "r-whattext", "r-whentext", "r-whotext", "r-wheretext", "r-dimtext", "r-sizetext"
    };

    private final Screen parent;
    private final DiagramViewport viewport = new DiagramViewport();
    /**
     * Locale.ROOT keeps the month abbreviations the same whatever language the player uses.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("MMM d, HH:mm", Locale.ROOT);

    /**
     * Null until the first list reply arrives; init uses null to decide whether to request, and
     * renderBackground uses it to show Loading.
     */
    private List<SubLevelBackups.Entry> entries;
    /**
     * Stays empty until the server sends the log, and is never filled when the parent cannot view
     * it, so cause() finds nothing and labels fall back to "Backed up" or "Unknown".
     */
    private List<ActionLog.Entry> log = List.of();

    /** Parallel to the rendered rows; file is null on bulk group headers. */
    private final List<String> rows = new ArrayList<>();
    private final List<String> rowFile = new ArrayList<>();
    private final List<String> rowGroup = new ArrayList<>(); // non-null = a foldable bulk
    /**
     * Holds group keys, the file name of each run's oldest backup, so a fold survives rebuilds as
     * long as that file is still listed.
     */
    private final Set<String> expanded = new HashSet<>();
    private String searchText = "";

    private static final int POLL_TICKS = 100;
    /**
     * Counts ticks since the last request and is reset to zero each time one is sent.
     */
    private int sincePoll;

    private String selected;
    /**
     * The "sablecleanup_backup" compound from the last preview; null until that preview arrives
     * and after the selection changes.
     */
    private CompoundTag selectedMeta;
    /**
     * True from select() until the matching preview arrives, so the viewport and the
     * where/dimension rows show a loading state meanwhile.
     */
    private boolean previewLoading;
    /**
     * File name the delete button is armed for; a second click counts only while it still equals
     * the selection.
     */
    private String deleteArmedFor;
    /**
     * Scroll offset of the list in pixels, clamped to BoxDraw.maxScroll.
     */
    private int scroll;

    /**
     * Null until init runs, which is why updateButtons checks for null first.
     */
    private BoxButton restoreHere;
    private BoxButton restoreWhereItWas;
    private BoxButton delete;

    public BackupsScreen(Screen parent) {
        super("backups", Component.literal("Sable Cleanup - Backups"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        claim(LIST);
        claim(DETAILS);
        // Refresh opens a fresh screen instead of re-requesting, so everything is reset except the
        // search text and the open groups.
        button("refresh", b -> reopen());

        EditBox search = search("searchbackups");
        search.setValue(searchText);
        // Every keystroke rebuilds the rows, and the text is kept in a field so reopen can carry
        // it across.
        search.setResponder(text -> {
            searchText = text;
            rebuildRows();
        });

        restoreHere = button("restore-herebutton", b -> restore(false));
        restoreHere.setTooltip(
                Tooltip.create(Component.literal("Bring it back as a sub-level, upright, in front of you.")));

        restoreWhereItWas = button("restore-wasbutton", b -> restore(true));
        restoreWhereItWas.setTooltip(Tooltip.create(Component.literal("Bring it back as a sub-level at the spot and "
                + "angle it had when it was deleted or disassembled.\nBackups made before 0.4.0 don't know where "
                + "that was: use Restore here.")));

        delete = button("deletebackupbutton", b -> onDelete());
        delete.setTooltip(Tooltip.create(Component.literal(
                "Delete this backup file for good. Click once to arm, again to confirm.")));

        updateButtons();

        // Minecraft runs init again on the same instance when the window is resized, so data
        // already received is reused and only the first init asks the server.
        if (entries == null) {
            request();
        } else {
            rebuildRows();
        }
    }

    private void request() {
        PacketDistributor.sendToServer(new BackupPayloads.ListRequest());
        // The action log is requested only when the parent is a SableListScreen that allows
        // viewing it.
        if (parent instanceof SableListScreen main && main.canViewLog()) {
            PacketDistributor.sendToServer(new ActionLogPayloads.Request());
        }
    }

    /** Refreshes by reopening, carrying search and expanded groups across. */
    private void reopen() {
        // The new instance starts with entries null, so its init sends fresh requests.
        BackupsScreen next = new BackupsScreen(parent);
        next.searchText = searchText;
        next.expanded.addAll(expanded);
        minecraft.setScreen(next);
    }

    @Override
    public void tick() {
        super.tick();
        // Pre-increment means the first poll comes POLL_TICKS ticks after opening; at the normal
        // 20 ticks per second that is every five seconds.
        if (++sincePoll >= POLL_TICKS) {
            sincePoll = 0;
            request();
        }
    }

    // -- data

    public void onList(List<SubLevelBackups.Entry> data) {
        this.entries = data;
        // The selected backup is no longer listed; drop the stale view.
        if (selected != null && data.stream().noneMatch(e -> e.fileName().equals(selected))) {
            selected = null;
            selectedMeta = null;
            viewport.close();
        }
        rebuildRows();
        updateButtons();
    }

    public void onData(List<ActionLog.Entry> data) {
        // Labels, the search haystack and group titles all depend on cause(), so log arrival
        // rebuilds the rows.
        this.log = data;
        rebuildRows();
    }

    public void onPreview(String fileName, byte[] compressedNbt) {
        // Discard a preview for a backup we've since moved off.
        if (!fileName.equals(selected) || minecraft == null || minecraft.level == null) {
            return;
        }
        // Cleared before decoding, so a failed read ends the loading state with the viewport
        // closed.
        previewLoading = false;
        CompoundTag tag;
        try {
            // unlimitedHeap places no size cap on the decoded tag.
            tag = NbtIo.readCompressed(new ByteArrayInputStream(compressedNbt), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            viewport.close();
            return;
        }
        // A missing compound comes back empty rather than null, so the where and dimension rows
        // then read "Unknown".
        selectedMeta = tag.getCompound("sablecleanup_backup");
        viewport.bake(
                SableListScreen.readBlocks(
                        minecraft.level.registryAccess().lookupOrThrow(Registries.BLOCK),
                        tag),
                SableListScreen.readSize(tag));
    }

    @Override
    protected boolean tabAllowed(String id) {
        // Without a SableListScreen parent only the builds and backups tabs are allowed; openTab
        // then acts only on builds, by closing back to the parent.
        return parent instanceof SableListScreen main
                ? SableTabs.allowed(id, main)
                : id.equals("tab-builds") || id.equals("tab-backups");
    }

    @Override
    protected void openTab(String id) {
        if (parent instanceof SableListScreen main) {
            SableTabs.open(id, main);
        } else if (id.equals("tab-builds")) {
            onClose();
        }
    }

    private void select(String fileName) {
        // Reselecting the current file does nothing, so no duplicate preview request is sent.
        if (fileName.equals(selected)) {
            return;
        }
        selected = fileName;
        selectedMeta = null;
        // A change of selection disarms delete, so an armed click never carries over to another
        // file.
        deleteArmedFor = null;
        previewLoading = true;
        viewport.close();
        PacketDistributor.sendToServer(new BackupPayloads.PreviewRequest(fileName));
        updateButtons();
    }

    private void restore(boolean whereItWas) {
        if (selected != null) {
            PacketDistributor.sendToServer(new BackupPayloads.Restore(selected, whereItWas));
        }
    }

    private void onDelete() {
        if (selected == null) {
            return;
        }
        // First click on a selection arms it, and only a second click on the same file sends the
        // delete.
        if (!selected.equals(deleteArmedFor)) {
            deleteArmedFor = selected;
            return;
        }
        PacketDistributor.sendToServer(new BackupPayloads.Delete(selected));
        deleteArmedFor = null;
    }

    private void updateButtons() {
        // onList can arrive before init has created the buttons.
        if (restoreHere == null) {
            return;
        }
        boolean has = selected != null;
        restoreHere.active = has;
        restoreWhereItWas.active = has;
        delete.active = has;
    }

    // -- derived labels

    /** Just the name, without the timestamp prefix or the id suffix the filename carries. */
    static String label(String fileName) {
        String base = fileName.endsWith(".nbt") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // A prefix is stripped only when the base is longer than 20 characters and has an
        // underscore at index 19; e.g. nineteen characters, "_tower_1a2b3c4d" gives start 20, the
        // last underscore ends the name, and the result is "tower".
        int start = base.length() > 20 && base.charAt(19) == '_' ? 20 : 0;
        int end = base.lastIndexOf('_');
        // With no underscore after the prefix, end is not past start and the whole base is shown.
        String name = end > start ? base.substring(start, end) : base;
        // `unnamed` is the mod's placeholder: fall back to the id tail, so bulk
        // levels still tell apart instead of all reading `unnamed`.
        return name.equals("unnamed") && end > 0 ? base.substring(end + 1) : name;
    }

    private static String id8(String fileName) {
        String base = fileName.endsWith(".nbt") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // With no underscore, lastIndexOf gives -1, so the whole base is returned.
        return base.substring(base.lastIndexOf('_') + 1);
    }

    /** The logged destructive action for this exact sub-level, if the log is available. */
    private ActionLog.Entry cause(SubLevelBackups.Entry b) {
        String id = id8(b.fileName());
        ActionLog.Entry best = null;
        for (ActionLog.Entry e : log) {
            boolean destructive = e.action().equals("delete") || e.action().equals("disassemble");
            long dt = Math.abs(e.time() - b.modifiedMs());
            if (destructive && dt < 600_000
                    && (e.target().endsWith("(" + id + ")") || e.target().equals(id))
                    && (best == null || dt < Math.abs(best.time() - b.modifiedMs()))) {
                best = e;
            }
        }
        return best;
    }

    private String what(SubLevelBackups.Entry b) {
        ActionLog.Entry e = cause(b);
        if (e == null) {
            return "";
        }
        // cause() returns only delete or disassemble, so anything that is not a delete is a
        // disassemble here.
        return (e.action().equals("delete") ? "Deleted" : "Disassembled")
                + (e.result().startsWith("bulk:") ? " (bulk)" : "");
    }

    private static String size(SubLevelBackups.Entry b) {
        // Integer division floors, and the minimum is 1: 500 bytes and 2,047 bytes both show as "1
        // KB".
        return Math.max(1, b.sizeBytes() / 1024) + " KB";
    }

    // -- the list

    private void rebuildRows() {
        rows.clear();
        rowFile.clear();
        rowGroup.clear();
        if (entries == null) {
            return;
        }
        // The query is lowercased and trimmed; a blank query filters nothing.
        String q = searchText.toLowerCase(Locale.ROOT).trim();

        // Filter first, then group what's left.
        List<SubLevelBackups.Entry> shown = new ArrayList<>();
        for (SubLevelBackups.Entry b : entries) {
            ActionLog.Entry cause = cause(b);
            if (!q.isEmpty()) {
                // Matches against the short label, the full file name, the action text and the
                // actor, all lowercased.
                String hay = (label(b.fileName()) + " " + b.fileName() + " " + what(b) + " "
                                + (cause != null ? cause.actor() : ""))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) {
                    continue;
                }
            }
            shown.add(b);
        }

        // Newest first; runs of closely-spaced saves are one operation.
        int i = 0;
        while (i < shown.size()) {
            int end = i + 1;
            // The gap is measured between neighbours, so a chain can span more than 30 seconds:
            // saves at 100 s, 80 s and 45 s give a run of the first two (20 s apart) and a single
            // (35 s apart).
            while (end < shown.size()
                    && shown.get(end - 1).modifiedMs() - shown.get(end).modifiedMs() <= BATCH_GAP_MS) {
                end++;
            }
            // A run of one is shown flat, with the bulk marker stripped because there is no group
            // to explain it.
            if (end - i < 2) {
                SubLevelBackups.Entry b = shown.get(i);
                String what = what(b).replace(" (bulk)", "");
                add(label(b.fileName()) + "|"
                                + (what.isEmpty() ? "Backed up" : what) + " "
                                + format.format(new Date(b.modifiedMs())) + "|"
                                + size(b),
                        b.fileName(),
                        null);
                i++;
                continue;
            }
            List<SubLevelBackups.Entry> job = shown.subList(i, end);
            // The oldest of the run keys the group and dates its header.
            SubLevelBackups.Entry oldest = job.get(job.size() - 1);
            String key = oldest.fileName();
            // A group is forced open while searching, so matches are never hidden, and while it
            // holds the selection, so the highlighted row stays visible.
            boolean open = !q.isEmpty()
                    || expanded.contains(key)
                    || job.stream().anyMatch(b -> b.fileName().equals(selected));
            String what = what(job.get(0));
            // The title comes from the newest backup's cause; "Deleted (bulk)" becomes "Bulk
            // delete", and an unmarked action such as "Disassembled" is used as it is.
            String title = what.endsWith("(bulk)")
                    ? "Bulk " + what.replace(" (bulk)", "")
                            .toLowerCase(Locale.ROOT)
                            .replace("deleted", "delete")
                            .replace("disassembled", "disassemble")
                    : (what.isEmpty() ? "Backed up together" : what);
            // Header rows carry a null file and the group key, which makes mouseClicked fold them
            // instead of selecting; the "+ " or "- " prefix shows the fold state.
            add(
                    (open ? "- " : "+ ") + title + ", "
                            + format.format(new Date(oldest.modifiedMs()))
                                    .replace(",", "") + "|"
                            + job.size() + " builds|",
                    null,
                    key);
            if (open) {
                for (SubLevelBackups.Entry b : job) {
                    String w = what(b).replace(" (bulk)", "");
                    add(
                            "  " + label(b.fileName()) + "|" + (w.isEmpty() ? "Backed up" : w) + "|" + size(b),
                            b.fileName(),
                            null);
                }
            }
            i = end;
        }
        // Rows may have shrunk through filtering or folding, so the scroll is clamped to the new
        // maximum.
        scroll = Math.min(scroll, BoxDraw.maxScroll(el(LIST), rows));
    }

    private void add(String row, String file, String group) {
        // All three lists are appended together, so a single index addresses the same row in each.
        rows.add(row);
        rowFile.add(file);
        rowGroup.add(group);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // An armed button says so, or a confirming click looks like a dead button.
        if (selected != null && selected.equals(deleteArmedFor)) {
            BoxElement d = el("deletebackupbutton");
            String s = "Confirm?";
            BoxDraw.string(
                    g,
                    s,
                    d.x() + (d.w() - BoxDraw.textW(s, 1f)) / 2f,
                    d.y() + d.h() + 2,
                    0xFF5555,
                    true,
                    1f);
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);

        BoxElement list = el(LIST);
        // rowFile holds nulls for headers, so indexOf(null) would hit a header; that is why a null
        // selection is passed as -1, and a filtered-out selection also yields -1.
        int sel = rowFile.indexOf(selected);
        BoxDraw.list(g, list, rows, selected == null ? -1 : sel, scroll);

        // Empty states: still loading, nothing backed up yet (saying what creates
        // a backup), or nothing matching the search.
        int lx = list.x() + list.w() / 2;
        if (entries == null) {
            g.drawCenteredString(font, "Loading...", lx, list.y() + 20, 0xA0A0A0);
        } else if (entries.isEmpty()) {
            g.drawCenteredString(font, "No backups yet.", lx, list.y() + 20, 0xA0A0A0);
            g.drawCenteredString(font, "They're made before Delete", lx, list.y() + 32, 0x808080);
            g.drawCenteredString(font, "and Disassemble.", lx, list.y() + 42, 0x808080);
        } else if (rows.isEmpty()) {
            g.drawCenteredString(font, "No matches.", lx, list.y() + 20, 0xA0A0A0);
        }

        BoxElement v = el(VIEW);
        int x = v.x() + 1;
        int y = v.y() + 1;
        int w = v.w() - 2;
        int h = v.h() - 2;

        if (selected == null) {
            g.drawCenteredString(font, "Select a backup to preview it.", x + w / 2, y + h / 2, 0x808080);
        } else if (previewLoading) {
            g.drawCenteredString(font, "Loading...", x + w / 2, y + h / 2, 0xA0A0A0);
        } else {
            // Flushes batched GUI drawing before the viewport renders with its own calls.
            g.flush();
            viewport.render(x, y, w, h);
        }

        renderDetails(g);
    }

    private void renderDetails(GuiGraphics g) {
        BoxElement name = el("sublevelnametext");
        // The entry is looked up in the full list rather than the rows, so details stay visible
        // when the selection is filtered out or folded away.
        SubLevelBackups.Entry b = entries == null
                ? null
                : entries.stream()
                        .filter(e -> e.fileName().equals(selected))
                        .findFirst()
                        .orElse(null);
        if (b == null) {
            BoxDraw.text(g, name, "Select a backup", 0x8F8A80);
            return;
        }
        BoxDraw.text(g, name, label(b.fileName()), name.color(0xFFFFFF));

        ActionLog.Entry cause = cause(b);
        String what = what(b);
        row(g, "r-whattext", what.isEmpty() ? "Unknown" : what);
        row(g, "r-whentext", format.format(new Date(b.modifiedMs())));
        row(g, "r-whotext", cause != null ? cause.actor() : "Unknown");

        CompoundTag meta = selectedMeta;
        // "..." while the preview is loading; "Unknown" once it has arrived without the field.
        String pending = previewLoading ? "..." : "Unknown";
        if (meta != null && meta.contains("pos")) {
            // Block coordinates are floored so negative positions round down, not toward zero.
            ListTag pos = meta.getList("pos", Tag.TAG_DOUBLE);
            row(
                    g,
                    "r-wheretext",
                    (int) Math.floor(pos.getDouble(0)) + ", " + (int) Math.floor(pos.getDouble(1)) + ", "
                            + (int) Math.floor(pos.getDouble(2)));
        } else {
            row(g, "r-wheretext", pending);
        }
        String dim = meta != null ? meta.getString("dim") : "";
        row(
                g,
                "r-dimtext",
                dim.isEmpty() ? pending : dim.substring(dim.indexOf(':') + 1));
        row(g, "r-sizetext", size(b));
    }

    private void row(GuiGraphics g, String id, String value) {
        BoxElement e = el(id);
        BoxDraw.row(g, e, e.label(), value);
    }

    // -- interaction

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // A negative index means the click missed every row.
        int i = BoxDraw.rowAt(el(LIST), rows, scroll, mouseX, mouseY);
        if (button == 0 && i >= 0) {
            if (rowGroup.get(i) != null) {
                // Group header: fold or unfold it.
                String key = rowGroup.get(i);
                // remove returns false when the key was absent, so a single call toggles the fold.
                if (!expanded.remove(key)) {
                    expanded.add(key);
                }
                rebuildRows();
            } else {
                select(rowFile.get(i));
            }
            // Left clicks on a row are consumed; other buttons and clicks elsewhere fall through
            // as unhandled.
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        BoxElement v = el(VIEW);
        if (v.contains(mouseX, mouseY)) {
            if (button == 0) {
                // Left drag rotates with both deltas negated; any other button pans, scaled by the
                // viewport's inner height, matching the height used to render it.
                viewport.rotate((float) -dragX, (float) -dragY);
            } else {
                viewport.pan((float) dragX, (float) dragY, v.h() - 2);
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel zooms over the preview and scrolls the list anywhere else, and the event is
        // always reported as handled.
        if (el(VIEW).contains(mouseX, mouseY)) {
            viewport.zoom((float) scrollY);
        } else {
            // Scroll in pixels, two rows per notch.
            BoxElement list = el(LIST);
            // One notch up (scrollY 1) moves the offset back by two row heights, clamped between 0
            // and the list's maximum scroll.
            scroll = (int) Math.max(
                    0,
                    Math.min(
                            BoxDraw.maxScroll(list, rows),
                            scroll - scrollY * BoxDraw.rowHeight(list, rows) * 2));
        }
        return true;
    }

    @Override
    public void removed() {
        // The viewport is closed whenever the screen is removed, including when refresh swaps in a
        // new instance, which has its own viewport.
        viewport.close();
        super.removed();
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen instead of leaving the GUI.
        minecraft.setScreen(parent);
    }
}
