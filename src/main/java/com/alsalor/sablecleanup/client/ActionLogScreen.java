/*
 * Client screen that lists moderation log entries held by the server. The screen sends a request
 * when it first opens and again every 100 ticks, and onData stores each reply and rebuilds the
 * table. filter turns the entries into pipe-separated table rows, plus a parallel rowGroup list
 * that marks collapsible bulk runs. Clicking a run's header toggles its key in expanded and
 * rebuilds the rows. reopen carries the search text, category and open runs into a fresh screen,
 * which refetches everything.
 */
package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;
import com.alsalor.sablecleanup.network.ActionLogPayloads;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Timestamped moderation actions, newest first. */
public final class ActionLogScreen extends BoxScreen {
    /**
     * Layout id of the table element, used for drawing, hit-testing and scroll limits.
     */
    private static final String TABLE = "auditlogtable";

    private final Screen parent;
    /**
     * Null until the first reply arrives, which is how the screen tells "Loading..." apart from an
     * empty log.
     */
    private List<ActionLog.Entry> entries;
    private final List<String> rows = new ArrayList<>();
    // Parallel to rows: the collapse key a row represents, or null when rows[i] is itself a real entry.
    private final List<String> rowGroup = new ArrayList<>();
    /**
     * Keys of the bulk runs that are open. A key is built from actor, action and the oldest
     * entry's time, so it stays the same when newer entries join the top of a run after a refresh.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Counts filtered entries, not rows, so a collapsed run of five adds five.
     */
    private int shownCount;
    private String searchText = "";
    /**
     * Selects the category test in matches; 0, or any value not listed there, shows every action.
     */
    private int kind;
    private static final int POLL_TICKS = 100;
    private int sincePoll;
    /**
     * Offset into the table, kept between 0 and BoxDraw.maxScroll.
     */
    private int scroll;

    private final SimpleDateFormat format = new SimpleDateFormat("MMM d, HH:mm", Locale.ROOT);
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private long updatedAt;

    public ActionLogScreen(Screen parent) {
        super("log", Component.literal("Sable Cleanup - Log"));
        this.parent = parent;
    }

    /**
     * init runs again whenever the screen is rebuilt, for example on resize. Controls are
     * therefore refilled from the fields, and data already held is refiltered instead of fetched
     * again.
     */
    @Override
    protected void init() {
        super.init();
        claim(TABLE, "counttext");
        button("refresh", b -> reopen());

        var search = search("auditlogsearch");
        search.setValue(searchText);
        search.setResponder(text -> {
            searchText = text;
            filter();
        });

        dropdown("sortauditlogdropdown", i -> {
                    kind = i;
                    filter();
                })
                .setSelected(kind);

        if (entries == null) {
            request();
        } else {
            filter();
        }
    }

    private void request() {
        PacketDistributor.sendToServer(new ActionLogPayloads.Request());
    }

    /**
     * The new screen starts with no entries, so it shows "Loading..." and requests fresh data.
     * Only the filters and the open runs are copied over.
     */
    private void reopen() {
        ActionLogScreen next = new ActionLogScreen(parent);
        next.searchText = searchText;
        next.kind = kind;
        next.expanded.addAll(expanded);
        minecraft.setScreen(next);
    }

    /**
     * At 20 ticks a second, a request goes out roughly every five seconds while the screen is
     * open.
     */
    @Override
    public void tick() {
        super.tick();
        if (++sincePoll >= POLL_TICKS) {
            sincePoll = 0;
            request();
        }
    }

    /**
     * Replaces the whole list rather than merging it, and records the local time for the count
     * line.
     */
    public void onData(List<ActionLog.Entry> data) {
        entries = data;
        updatedAt = System.currentTimeMillis();
        filter();
    }

    /**
     * When opened from anywhere other than the main list, only the builds and log tabs are
     * offered.
     */
    @Override
    protected boolean tabAllowed(String id) {
        return parent instanceof SableListScreen main ? SableTabs.allowed(id, main) : id.equals("tab-builds") || id.equals("tab-log");
    }

    /**
     * Without the main list, the builds tab simply returns to the parent, and other tab ids do
     * nothing.
     */
    @Override
    protected void openTab(String id) {
        if (parent instanceof SableListScreen main) {
            SableTabs.open(id, main);
        } else if (id.equals("tab-builds")) {
            onClose();
        }
    }

    /**
     * The search is a case-insensitive substring test on actor, owner and target joined by spaces.
     * A query such as "bob ship" can therefore match across the actor and owner fields.
     */
    private boolean matches(ActionLog.Entry e) {
        String q = searchText.toLowerCase(Locale.ROOT).trim();
        if (!q.isEmpty()
                && !(e.actor() + " " + e.owner() + " " + e.target()).toLowerCase(Locale.ROOT).contains(q)) {
            return false;
        }
        String a = e.action();
        return switch (kind) {
            case 1 -> a.equals("delete")
                    || a.equals("disassemble")
                    || a.equals("delete backup")
                    || a.startsWith("cleanup")
                    || a.equals("ragdoll cleanup");
            case 2 -> a.equals("restore");
            case 3 -> a.startsWith("teleport") || a.equals("move here") || a.equals("reset momentum");
            case 4 -> a.equals("roles") || a.equals("permissions") || a.equals("set rule") || a.equals("set owner");
            default -> true;
        };
    }

    /**
     * A result starting with "bulk:" marks an entry as part of a sweep.
     */
    private static boolean bulk(ActionLog.Entry e) {
        return e.result().startsWith("bulk:");
    }

    /**
     * Example: newest-first entries of three bulk deletes by A followed by B's delete produce one
     * header row for A's run and one plain row for B. A bulk entry with no matching neighbour
     * stays a plain row.
     */
    private void filter() {
        rows.clear();
        rowGroup.clear();
        if (entries == null) return;
        List<ActionLog.Entry> shown = entries.stream().filter(this::matches).toList();
        shownCount = shown.size();

        for (int i = 0; i < shown.size(); ) {
            ActionLog.Entry first = shown.get(i);
            int end = i + 1;
            // A run grows only while every entry is bulk and has the same actor and action as the
            // first. A non-bulk first entry stops at length 1.
            while (bulk(first)
                    && end < shown.size()
                    && bulk(shown.get(end))
                    && shown.get(end).actor().equals(first.actor())
                    && shown.get(end).action().equals(first.action())) {
                end++;
            }
            if (end - i < 2) {
                add(row(first, ""), null);
                i++;
                continue;
            }

            // One sweep. A collapsed run is a single log line like any other; opening it shows each
            // build it touched. It is keyed by actor, action and the oldest entry's time.
            List<ActionLog.Entry> job = shown.subList(i, end);
            // The list is newest first, so the last entry of the run is the oldest.
            ActionLog.Entry oldest = job.get(job.size() - 1);
            String key = first.actor() + "|" + first.action() + "|" + oldest.time();
            boolean open = expanded.contains(key);

            // Entries whose result mentions "skipped" or "refused" count as skipped. Five deletes
            // with two skipped read "~r3 deleted~m, 2 skipped", and if all are skipped the verb is
            // dropped.
            int skipped = 0;
            for (ActionLog.Entry e : job) {
                skipped += e.result().contains("skipped") || e.result().contains("refused") ? 1 : 0;
            }
            int done = job.size() - skipped;
            // Destructive runs count in red, anything else in green.
            String a = first.action();
            String verb = a.equals("delete")
                    ? "~r" + done + " deleted"
                    : a.equals("disassemble") ? "~r" + done + " disassembled" : "~g" + done + " done";
            String result = (done > 0 ? verb : "") + (skipped > 0 ? "~m" + (done > 0 ? ", " : "") + skipped + " skipped" : "");

            // The header leaves the owner cell empty and shows only the dimension. Its "+" or "-"
            // prefix shows whether the run is open.
            add((open ? "- " : "+ ") + format.format(new Date(oldest.time())) + "|" + first.actor() + "|Bulk " + a
                            + "|" + job.size() + " builds||" + dimension(oldest.where()) + "|" + result,
                    key);
            if (open) {
                for (ActionLog.Entry e : job) add(row(e, "  "), null);
            }
            i = end;
        }
        // Rows may have shrunk, so the offset is clamped to the new maximum.
        scroll = Math.min(scroll, BoxDraw.maxScroll(el(TABLE), rows));
    }

    /**
     * Keeps rows and rowGroup the same length, because mouseClicked reads rowGroup at the clicked
     * row's index.
     */
    private void add(String row, String group) {
        rows.add(row);
        rowGroup.add(group);
    }

    /**
     * Builds seven cells: time, actor, action, build, owner, place and result. The indent sets a
     * run's child rows apart.
     */
    private String row(ActionLog.Entry e, String indent) {
        return indent + format.format(new Date(e.time())) + "|" + e.actor() + "|" + actionWords(e) + "|"
                + build(e.target()) + "|"
                + e.owner() + "|" + where(e.where()) + "|" + result(e);
    }

    /** The build's name from a "name (id)" target, or the id when it is unnamed. */
    private static String build(String target) {
        // lastIndexOf splits at the final " (", so "My (big) ship (abc)" yields "My (big) ship",
        // while "unnamed (abc)" yields "abc".
        int open = target.lastIndexOf(" (");
        if (open < 0 || !target.endsWith(")")) return target;
        String name = target.substring(0, open);
        return name.equals("unnamed") ? target.substring(open + 2, target.length() - 1) : name;
    }

    /**
     * Coordinates alone for the overworld, prefixed with the dimension elsewhere.
     */
    private static String where(String where) {
        // Expects "dimension x y z". "minecraft:the_nether 10 64 -3" becomes "the_nether 10, 64,
        // -3", and an overworld entry shows only "10, 64, -3". With fewer than four tokens, only
        // the dimension is shown.
        String[] p = where.trim().split(" ");
        if (p.length < 4) return dimension(where);
        String xyz = p[1] + ", " + p[2] + ", " + p[3];
        String dim = dimension(p[0]);
        return dim.equals("overworld") ? xyz : dim + " " + xyz;
    }

    /** The dimension's path, without its namespace. */
    private static String dimension(String where) {
        // With no colon, indexOf returns -1, so the whole first token is kept.
        String first = where.trim().split(" ")[0];
        return first.substring(first.indexOf(':') + 1);
    }

    /**
     * The action as past-tense wording for the action column.
     */
    private static String actionWords(ActionLog.Entry e) {
        // The "bulk: " prefix is dropped so bulk toggles read like single ones. A toggle's wording
        // depends on its resulting state, and an unrecognised result falls back to the plain verb.
        String r = e.result().replaceFirst("^bulk: ", "");
        return switch (e.action()) {
            case "move here" -> "Brought here";
            case "teleport to" -> "Teleported to";
            case "teleport to plot" -> "Teleported to plot";
            case "delete" -> "Deleted";
            case "disassemble" -> "Disassembled";
            case "rename" -> "Renamed";
            case "restore" -> "Restored";
            case "save schematic" -> "Saved schematic";
            case "reset momentum" -> "Stopped";
            case "freeze" -> r.equals("now frozen") ? "Frozen" : r.equals("now unfrozen") ? "Unfrozen" : "Freeze";
            case "boot" -> r.equals("now booted") ? "Booted" : r.equals("now un-booted") ? "Un-booted" : "Boot";
            case "ignore" -> r.equals("now ignored") ? "Ignored" : r.equals("now flagged again") ? "Flagged again" : "Ignore";
            case "safeguard" -> r.equals("now guarded") ? "Guarded" : r.equals("now unguarded") ? "Unguarded" : "Safeguard";
            case "roles" -> "Role changed";
            case "permissions" -> "Permission changed";
            case "set rule" -> "Rule changed";
            case "set owner" -> "Owner set";
            case "delete backup" -> "Backup deleted";
            default -> capital(e.action());
        };
    }

    /**
     * The result column's wording - "Was X" for a rename, and a restore names its backup by date
     * instead of its filename.
     */
    private static String result(ActionLog.Entry e) {
        String r = e.result().replaceFirst("^bulk: ", "");
        if (e.action().equals("rename")) {
            // A quoted old name becomes "Was Boat", an empty old name becomes "Was unnamed", and
            // without an arrow past position 0 the raw result is shown, capitalised.
            int arrow = r.indexOf(" -> ");
            String old = arrow > 0 ? r.substring(0, arrow).replace("\"", "") : "";
            return arrow > 0 ? (old.isEmpty() ? "Was unnamed" : "Was " + old) : capital(r);
        }
        if (e.action().equals("restore") && r.startsWith("restored from ")) {
            String file = r.substring("restored from ".length());
            String date = "";
            // The file name's first ten characters are parsed as year-month-day. A name that is
            // too short or not a date leaves the date empty, giving plain "From backup".
            try {
                date = new SimpleDateFormat("MMM d", Locale.ROOT)
                        .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(file.substring(0, 10)));
            } catch (ParseException | IndexOutOfBoundsException ignored) {
            }
            r = "From backup" + (date.isEmpty() ? "" : " of " + date)
                    + (file.endsWith(" where it was") ? ", where it was" : "");
        }
        // The result column carries a colour tag: a skip "~m", trouble or removal "~r", everything else "~g".
        String low = r.toLowerCase(Locale.ROOT);
        // "skipped" is checked first, so a result mentioning both a skip and a deletion is tagged
        // as a skip.
        String tag = low.contains("skipped")
                ? "~m"
                : low.contains("refused")
                                || low.contains("fail")
                                || low.contains("deleted")
                                || low.contains("disassembled")
                                || low.contains("removed")
                        ? "~r"
                        : "~g";
        return tag + capital(r);
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        BoxElement table = el(TABLE);
        BoxDraw.table(g, table, rows, -1, scroll);

        // The checks go in order: no data yet, then a log that is empty on the server, then a
        // filter that matched nothing.
        String message = entries == null
                ? "Loading..."
                : entries.isEmpty() ? "Nothing logged yet." : rows.isEmpty() ? "No matches." : null;
        if (message != null) {
            g.drawCenteredString(
                    font, message, table.x() + table.w() / 2, table.y() + table.h() / 2, 0xA0A0A0);
        }

        if (entries != null) {
            // Filtered and total counts, and the local time the data last arrived.
            BoxElement count = el("counttext");
            BoxDraw.text(g, count,
                    shownCount + (shownCount == entries.size() ? "" : " of " + entries.size())
                            + " entries (" + clock.format(new Date(updatedAt)) + ")",
                    count.color(0xFFFFFF));
        }
    }

    /**
     * Buttons and fields handle the click first. Only a left click on a run header toggles it, and
     * clicks on plain rows fall through.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int i = BoxDraw.rowAt(el(TABLE), rows, scroll, mouseX, mouseY);
        if (button != 0 || i < 0 || rowGroup.get(i) == null) return false;
        // The run's parent line: open it, or close it again.
        String key = rowGroup.get(i);
        // remove returns false for a key that is not present, so this one line closes an open run
        // or opens a closed one.
        if (!expanded.remove(key)) expanded.add(key);
        filter();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        BoxElement table = el(TABLE);
        // A positive scrollY (wheel up) lowers the offset by three row heights per notch, clamped
        // to the valid range, and the event is always consumed.
        scroll = (int) Math.max(
                0, Math.min(BoxDraw.maxScroll(table, rows), scroll - scrollY * table.lh(12) * 3));
        return true;
    }

    /**
     * Returns to the screen this one was opened from instead of closing the whole interface.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
