/*
 * Plays the Builds screen through a HostHarness. The test sends commands, ticks, clicks on layout
 * ids or coordinates, and typed text, then checks the returned text dump of the screen, chat and
 * HUD. The static helpers are shared with BuildsRulesTest: builds seeds Cart, Buoy and Tower, open
 * runs /sablecleanup and waits, and rows and lineAt parse the dump's "x,y: text" lines, using the
 * same row spacing clickRow clicks on. Tests that change game-wide state, such as the live rate
 * config or an add-on button, restore it in finally blocks. g10 and g11 open the same world twice
 * to check what a save and reload keep.
 */
package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alsalor.sablecleanup.api.client.LiveSample;
import com.alsalor.sablecleanup.api.client.SableViewerApi;
import com.alsalor.sablecleanup.api.client.ViewedSubLevel;
import com.alsalor.sablecleanup.config.SableCleanupConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.neoforged.fml.loading.FMLPaths;

/** The Builds screen (jobs G1, G3-G13, A3), driven as a player: keys, clicks on layout ids and rows, typing. */
class BuildsScreenTest {
    /**
     * Matches dump lines indented by two spaces in the form "x,y: text". Multiline mode makes ^
     * and $ work per line. The groups are x, y and the text.
     */
    private static final Pattern LINE = Pattern.compile("(?m)^  (\\d+),(\\d+): (.*)$");

    @TempDir
    Path dir;

    /** Cart (18 stone, assembled by Dev), Buoy (4 stone, given to Alice), Tower (180 stone): name -> id prefix. */
    static Map<String, String> builds(HostHarness game) {
        // A LinkedHashMap keeps the Cart, Buoy, Tower order for the renames below and for callers
        // that iterate the result.
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("Cart", game.build("2 64 2 4 65 4", "stone"));
        ids.put("Buoy", game.build("20 64 20 21 64 21", "stone"));
        ids.put("Tower", game.build("40 64 -10 45 68 -5", "stone"));
        // Only Buoy is reassigned to Alice. Cart and Tower keep the owner who built them, which
        // later tests match as Dev.
        game.run("login Alice", "as Dev", "/sablecleanup owner " + ids.get("Buoy") + " Alice");
        // Each id from build() is the rename target, so the list shows these names rather than
        // ids.
        ids.forEach((name, id) -> game.send("/sablecleanup rename " + id + " " + name));
        game.send("tick");
        return ids;
    }

    /** Opens the Builds screen and lets the list, rules, permissions and first 3D view arrive. */
    static String open(HostHarness game) {
        // The assertion message carries the whole output, so a screen that failed to open shows
        // why.
        String out = game.run("/sablecleanup", "tick 15");
        assertTrue(out.contains("[screen] opened SableListScreen"), out);
        return game.send("screen");
    }

    /** The list's row titles, top to bottom ("+"/"-" group glyphs dropped). */
    static List<String> rows(String screen) {
        List<String> out = new ArrayList<>();
        Matcher m = LINE.matcher(screen);
        while (m.find()) {
            int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
            // Row titles sit at x 26 to 45, at y 66, 88, 110 and so on every 22 up to 480. Detail
            // rows and banners fall outside this window. clickRow clicks 4 below a title, so row 2
            // at y 110 is clicked at 114.
            if (x >= 26 && x <= 45 && y >= 66 && y < 480 && (y - 66) % 22 == 0) {
                // Columns after the title are separated by two spaces, so the first piece is the
                // title. A leading + or - glyph is stripped, so "+Ragdoll: player" reads "Ragdoll:
                // player".
                out.add(m.group(3).split(" {2}")[0].replaceFirst("^[+-]", ""));
            }
        }
        return out;
    }

    /** The text on the screen line at layout height y (a detail row, a banner). */
    static String lineAt(String screen, int y) {
        Matcher m = LINE.matcher(screen);
        while (m.find()) if (Integer.parseInt(m.group(2)) == y) return m.group(3);
        return "";
    }

    /** Clicks row i (0 = top) at x: 16 ticks its box, 31 toggles a group, 150 selects it. */
    static String clickRow(HostHarness game, int i, int x) {
        // The row centre is 70 + 22 * i. Row 0 is at y 70 and row 3 at y 136.
        return game.send("click " + x + " " + (70 + 22 * i));
    }

    static String typeInto(HostHarness game, String id, String text) {
        return game.run("click " + id, "type " + text);
    }

    static void erase(HostHarness game, int n) {
        // Each press removes one character from whichever box has the focus.
        for (int i = 0; i < n; i++) game.send("press backspace");
    }

    static String pickSort(HostHarness game, int option) {
        // Opens the dropdown and clicks an entry at x 250. Entries are 14 apart from y 61, so
        // option 4 is at y 117.
        game.run("click sortsublevellistdropdown", "click 250 " + (61 + 14 * option));
        return game.run("tick 3", "screen");
    }

    @Test
    void g1SearchSortAndGroupRows() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            // Two ragdoll parts form one group row whose member is hidden until it is expanded.
            game.build("10 64 -10 10 64 -10", "ragdolls:player_part[part=torso]");
            game.build("12 64 -10 12 64 -10", "ragdolls:player_part[part=head]");

            String screen = open(game);
            assertEquals(List.of("Cart", "Ragdoll: player", "Buoy", "Tower"), rows(screen), screen);
            // The collapsed group row reports its one member part.
            assertTrue(screen.contains("1 attached"), screen);
            // x 31 expands the group and shows Head beneath it. The second click at 257 collapses
            // it again.
            clickRow(game, 1, 31);
            screen = game.run("tick", "screen");
            assertEquals(List.of("Cart", "Ragdoll: player", "Head", "Buoy", "Tower"), rows(screen), screen);
            clickRow(game, 1, 31);
            assertEquals(4, rows(game.run("tick", "screen")).size());

            typeInto(game, "searchsublevel", "TOW");
            assertEquals(List.of("Tower"), rows(game.send("screen")));
            erase(game, 3);
            // An @ prefix of an owner's name is enough: "ali" finds Alice's Buoy.
            game.send("type @ali");
            assertEquals(List.of("Buoy"), rows(game.send("screen")));
            erase(game, 4);

            // In sort options 1 to 3 the ragdoll group stays last, and option 0 brings back the
            // opening order.
            assertEquals(List.of("Tower", "Cart", "Buoy", "Ragdoll: player"), rows(pickSort(game, 1)));
            assertEquals(List.of("Tower", "Cart", "Buoy", "Ragdoll: player"), rows(pickSort(game, 2)));
            assertEquals(List.of("Buoy", "Cart", "Tower", "Ragdoll: player"), rows(pickSort(game, 3)));
            assertEquals(List.of("Cart", "Ragdoll: player", "Buoy", "Tower"), rows(pickSort(game, 0)));
        }
    }

    @Test
    void g3ButtonsAndCheckboxesActAndTheListFollows() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Map<String, String> ids = builds(game);
            // 20 × 13 × 20 is 5,200 blocks, the count the Disassemble warning shows below.
            String big = game.build("100 64 100 119 76 119", "stone");
            open(game);
            // In the opening order row 2 is Tower.
            clickRow(game, 2, 150);
            // After the teleport, a refresh with 25 ticks lets the list arrive again.
            game.run("click teleporttoplayertosublevelbutton", "tick 5", "click refresh", "tick 25");
            String screen = game.send("screen");
            assertEquals("Tower", rows(screen).get(0), "the player stands beside the Tower now: " + screen);

            // The order has changed, so the row is found by name.
            clickRow(game, rows(screen).indexOf("Cart"), 150);
            assertTrue(game.run("click teleporttoplayerbutton", "tick 5").contains("[chat] Sub-level moved in front of you."));
            String moved = game.run("click refresh", "tick 25", "screen");
            // The detail line at height 343 no longer shows Cart's first coordinates.
            assertFalse(lineAt(moved, 343).contains("3, 65, 3"), moved);

            // The checkbox acts on the selected build, Cart, and the info command confirms the
            // state on the server.
            assertTrue(game.run("click frozencheckbox", "tick 5").contains("[chat] Sub-level frozen."));
            String info = game.run("/sablecleanup info " + ids.get("Cart"), "tick");
            assertTrue(info.contains("State: frozen"), info);
            assertTrue(game.run("click resetmomentumbutton", "tick 5").contains("[chat] Momentum reset"));
            assertTrue(game.run("click guardedcheckbox", "tick 5").contains("[chat] Sub-level safeguarded"));
            assertFalse(game.run("click deletesublevelbutton", "click deletesublevelbutton", "tick 5").contains("Deleted"),
                    "a safeguarded build's Delete is greyed out");
            assertTrue(game.run("click guardedcheckbox", "tick 5").contains("[chat] Safeguard removed."));
            assertTrue(game.run("click bootedcheckbox", "tick 5").contains("[chat] Sub-level booted"));
            assertTrue(game.run("click refresh", "tick 25", "screen").contains("Booted"));
            assertTrue(game.run("click bootedcheckbox", "tick 5").contains("[chat] Sub-level un-booted."));

            // The first click only arms, and the screen text names the build that the second click
            // deletes.
            game.send("click deletesublevelbutton");
            assertTrue(game.send("screen").contains("Click Delete again to delete Cart."));
            String deleted = game.run("click deletesublevelbutton", "tick 5");
            assertTrue(deleted.contains("[chat] Deleted Cart"), deleted);
            assertFalse(rows(game.send("screen")).contains("Cart"));

            clickRow(game, rows(game.send("screen")).indexOf("Tower"), 150);
            // The contraption is summoned two blocks in from the low corner of Tower's plot box,
            // so it lies inside that build.
            var plot = ServerJobsTest.sub(ids.get("Tower")).getPlot().getBoundingBox();
            game.run("/summon create:stationary_contraption " + (plot.minX() + 2) + " " + (plot.minY() + 2) + " " + (plot.minZ() + 2),
                    "tick 10", "click saveschematic", "tick 5");
            // The first Save click only warns about the bearing, and the second one saves anyway.
            assertTrue(game.send("screen").contains("1 moving bearing won't be saved. Click Save nbt again to save anyway."));
            String saved = game.run("click saveschematic", "tick 5");
            // The path is taken up to the next whitespace, and the word "flat" may or may not come
            // before it.
            Matcher file = Pattern.compile("Saved (?:flat )?schematic to (\\S+)").matcher(saved);
            assertTrue(file.find(), saved);
            assertTrue(Path.of(file.group(1)).startsWith(FMLPaths.GAMEDIR.get().resolve("schematics")) && Files.size(Path.of(file.group(1))) > 0);
            // The server refuses to delete it (a contraption inside): the list follows and keeps it.
            String refused = game.run("click deletesublevelbutton", "click deletesublevelbutton", "tick 5", "screen");
            assertTrue(refused.contains("[chat] Can't delete") && rows(refused).contains("Tower"), refused);

            game.run("click refresh", "tick 25");
            List<String> now = rows(game.send("screen"));
            // The big build was never renamed, so its row title is the id that build() returned.
            clickRow(game, now.indexOf(big), 150);
            game.run("tick 10", "click disassemblebutton", "tick 5");
            screen = game.send("screen");
            // The first Disassemble click warns with the block count, and the second at 327
            // performs it.
            assertTrue(screen.contains("5,200 blocks: the server pauses while they're placed. Click Disassemble again"), screen);
            game.run("click disassemblebutton", "tick 60");
            screen = game.run("click refresh", "tick 25", "screen");
            assertFalse(rows(screen).contains(big), screen);
            assertFalse(game.run("/sablecleanup list", "tick").contains(big));
            // setblock fails here because 110 70 110 lies inside the big build's old box and now
            // holds stone again.
            assertTrue(game.run("/setblock 110 70 110 stone", "tick").contains("Could not set the block"), "its stone is back in the world");
        }
    }

    @Test
    void g4RenameInPlaceEnterSavesEscapeCancels() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            open(game);
            clickRow(game, 1, 150); // Buoy
            game.run("click rename", "press end"); // the box has the focus the Rename click gave it
            // Four backspaces remove "Buoy" before the new name is typed.
            erase(game, 4);
            String renamed = game.run("type Raft", "press enter", "tick 5");
            assertTrue(renamed.contains("[chat] Renamed to \"Raft\"."), renamed);
            // The renamed build keeps its row, row 1.
            assertEquals("Raft", rows(game.send("screen")).get(1));
            // Before any list push: re-selecting and sorting show the new name.
            clickRow(game, 1, 150);
            // The detail line at height 343 is the build's name followed by two spaces.
            assertTrue(lineAt(game.send("screen"), 307).startsWith("Raft  "));
            assertTrue(rows(pickSort(game, 1)).contains("Raft"));

            // "Junk" is typed into a reopened rename box and left unsaved.
            game.run("click rename", "click 600 311", "type Junk");
            // Running the command again pushes a fresh list while the box is still open.
            String pushed = game.run("/sablecleanup", "tick 5", "screen");
            assertTrue(pushed.contains("Junk  Save"), "a list push keeps the rename open: " + pushed);
            String cancelled = game.run("press escape", "tick 5", "screen");
            assertTrue(cancelled.contains("SableListScreen"), "Esc leaves the screen open: " + cancelled);
            assertFalse(cancelled.contains("Junk") || cancelled.contains("Renamed"), cancelled);
            // The server still has "Raft", so Escape sent nothing.
            assertTrue(rows(game.run("click refresh", "tick 25", "screen")).contains("Raft"));
        }
    }

    @Test
    void g5TickedRowsAndSelectByDriveTheBulkActions() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            open(game);
            // x 16 ticks Cart and Buoy, and with ticks present the freeze checkbox works on both
            // as a bulk action.
            clickRow(game, 0, 16);
            clickRow(game, 1, 16);
            String frozen = game.run("click frozencheckbox", "tick 10");
            assertTrue(frozen.contains("[chat] Bulk freeze: 2 done, 0 skipped."), frozen);

            clickRow(game, 2, 150); // Tower, Dev's: same owner ticks Cart and Tower, not Alice's Buoy
            game.run("tick 45", "click selectbyowner");
            assertTrue(game.send("screen").contains("Ticked 2 builds"));
            // Two clicks arm and then confirm the bulk delete of the two ticked builds.
            String deleted = game.run("click deletesublevelbutton", "click deletesublevelbutton", "tick 10");
            assertTrue(deleted.contains("[chat] Bulk delete: 2 done, 0 skipped."), deleted);
            assertEquals(List.of("Buoy"), rows(game.run("click refresh", "tick 25", "screen")));

            // Only Buoy is left, at row 0, and it alone is ticked for the bulk disassemble.
            clickRow(game, 0, 16);
            String gone = game.run("tick 45", "click disassemblebutton", "tick 60");
            assertTrue(gone.contains("[chat] Bulk disassemble: 1 done"), gone);
            assertTrue(game.run("/sablecleanup list", "tick").contains("[chat] 0 sub-level(s)"));
            // 21 64 21 is a corner of Buoy's 20 to 21 footprint.
            assertTrue(game.run("/setblock 21 64 21 stone", "tick").contains("Could not set the block"), "the Buoy's stone is back");
        }
    }

    @Test
    void g6LiveSendsTelemetryAndTheRateSliderIsSaved() throws Exception {
        // A CopyOnWriteArrayList lets the test read samples while the listener may still be
        // appending.
        List<LiveSample> samples = new CopyOnWriteArrayList<>();
        SableViewerApi.addLiveListener(samples::add);
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Map<String, String> ids = builds(game);
            open(game);
            String live = game.run("click live", "tick 20", "screen");
            // Live opens at the default rate of 20 per second.
            assertTrue(live.contains("● Live") && live.contains("Rate: 20/s"), live);
            assertFalse(samples.isEmpty());
            // The newest sample belongs to Cart, the build selected when the screen opened.
            assertTrue(samples.get(samples.size() - 1).subLevelId().toString().startsWith(ids.get("Cart")));
            game.run("move " + ids.get("Cart") + " 10 70 10", "tick 5");
            // Cart was moved to x 10, and the newest sample's x matches within 0.01.
            assertEquals(10, samples.get(samples.size() - 1).position().x(), 0.01, "the samples follow the build");

            // The slider click lowers the rate to 1/s. The value appears both in the config value
            // and in a file under config.
            game.send("click 830 522");
            assertTrue(game.send("screen").contains("Rate: 1/s"));
            assertEquals(1, SableCleanupConfig.LIVE_REFRESH_PER_SECOND.get());
            try (Stream<Path> files = Files.list(FMLPaths.GAMEDIR.get().resolve("config"))) {
                // read gives "" for a file it can't read, so that file just doesn't match.
                assertTrue(files.anyMatch(f -> read(f).contains("refreshPerSecond = 1")));
            }
            game.run("click live", "tick");
            assertFalse(game.send("screen").contains("Rate: 1/s"), "Live off hides the slider");
        } finally {
            SableCleanupConfig.LIVE_REFRESH_PER_SECOND.set(20); // back to the default for the tests after
            SableCleanupConfig.LIVE_REFRESH_PER_SECOND.save();
        }
    }

    @Test
    void g7SnapWritesAPngOfTheConfiguredSizeAndG8RecordsAGif() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            open(game);
            Path shots = FMLPaths.GAMEDIR.get().resolve("sablecleanup/screenshots");
            game.run("click screenshotbutton", "tick");
            Path png = newest(shots, ".png");
            BufferedImage image = ImageIO.read(png.toFile());
            // The image is 1080 high. Its width keeps a 506:238 ratio: 1080 × 506 / 238 = 2296.1,
            // rounded to 2296.
            assertEquals(1080, image.getHeight());
            assertEquals(Math.round(1080 * 506 / 238f), image.getWidth());

            game.send("click recordgifbutton");
            // Real sleeps between ticks let the recording span wall-clock time as well as ticks.
            for (int i = 0; i < 8; i++) {
                Thread.sleep(60);
                game.send("tick");
            }
            game.send("click recordgifbutton");
            String saved = "";
            // Polls at most 50 times at 100 ms each, about five seconds, and stops as soon as the
            // message shows.
            for (int i = 0; i < 50 && !saved.contains("GIF saved"); i++) {
                Thread.sleep(100);
                saved = game.run("tick", "screen");
            }
            assertTrue(saved.contains("✔ GIF saved to the gallery"), saved);
            try (ImageInputStream in = ImageIO.createImageInputStream(newest(shots, ".gif").toFile())) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(in);
                // getNumImages(true) counts every frame, and at least two frames means an
                // animation was written.
                assertTrue(reader.getNumImages(true) >= 2);
            }
        }
    }

    @Test
    void g9CopyToTheRemoteThenPasteFromTheScreen() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            open(game);
            // Copying works from the screen alone, but pasting is refused until the remote is
            // held.
            String copied = game.run("click copybutton", "tick 3");
            assertTrue(copied.contains("[chat] Copied Cart."), copied);
            game.send("click pastebutton");
            assertTrue(game.send("screen").contains("Hold the Sable Remote to paste"));

            // The remote is handed out with the screen closed, and the screen is then reopened.
            game.run("close", "/sablecleanup remote", "tick");
            open(game);
            String paste = game.run("click pastebutton", "tick 2");
            // With the remote held, Paste closes the screen and the HUD takes over.
            assertTrue(paste.contains("[screen] closed") && paste.contains("[hud] Pasting Cart"), paste);
        }
    }

    @Test
    void g10StrandedBuildsShowTheirBannerRestoreAndRemoveActOnThem() throws Exception {
        // The ids are kept outside the first session for use in the second.
        String kept, dropped;
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            kept = game.build("30 64 30 30 64 30", "stone");
            dropped = game.build("32 64 30 32 64 30", "stone");
            // Both builds are moved to x 30000100, outside the world, then unloaded and saved
            // before the harness closes.
            game.run("move " + kept + " 30000100 64 0", "move " + dropped + " 30000100 64 300", "tick", "unload", "save");
        }
        // A second harness on the same folder loads the saved world.
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String screen = open(game);
            clickRow(game, rows(screen).indexOf(kept), 150);
            screen = game.run("tick 10", "screen");
            assertTrue(screen.contains("This build got lost outside the world.") && screen.contains("Restore  Remove suble"), screen);
            // The click is followed by 60 ticks so the work can finish, and the screen then
            // reports "Done.".
            screen = game.run("click 648 92", "tick 60", "screen");
            assertTrue(screen.contains("Done."), screen);
            String list = game.run("/sablecleanup list", "tick");
            // The restored build is loaded in the overworld at x 0, y 64.
            assertTrue(Pattern.compile(kept + " .* loaded  overworld 0, 64, \\d").matcher(list).find(), list);

            game.run("save", "tick 5");
            clickRow(game, rows(screen).indexOf(dropped), 150);
            game.run("tick 10", "click 748 92");
            // The first click on the same spot only arms. The click at 486 removes the piece.
            assertTrue(game.send("screen").contains("Click Remove sublevels again to delete the broken piece."));
            game.run("click 748 92", "tick 60");
            assertFalse(game.run("/sablecleanup list", "tick").contains(dropped));
        }
    }

    @Test
    void g11AbandonedSortAsksTheServerAndShowsIdleDays() throws Exception {
        Path world = dir.resolve("world");
        try (HostHarness game = new HostHarness(world)) {
            builds(game);
            game.run("tick 100", "save"); // the background movement check has seen them
        }
        // The world sat untouched for 40 days: the records say so.
        long ago = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        // Entries under "records" are compounds whose lastMovedAt is changed. The other two files
        // hold a plain long per build.
        age(world.resolve("data/sablecleanup_movement.dat"), "records", ago);
        age(world.resolve("data/sablecleanup_lifetimes.dat"), "created_at", ago);
        age(world.resolve("data/sablecleanup_notices.dat"), "last_seen", ago);
        try (HostHarness game = new HostHarness(world)) {
            open(game);
            // Option 4 is the abandoned sort, which the server answers, so 10 more ticks pass
            // before the rows are read.
            String screen = pickSort(game, 4);
            screen = game.run("tick 10", "screen");
            // Alice was last here 40 days ago; Dev, who (as the trusted guess) owns the others, is online.
            assertEquals(List.of("Buoy"), rows(screen), screen);
            assertTrue(screen.contains("Flagged: idle 40 days"), screen);
        }
    }

    @Test
    void g12TabsFollowPermissionsAndOpenTheirScreens() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            String all = open(game);
            // With every permission, all six tabs are shown.
            assertTrue(all.contains("Builds  Schematics  Backups  Gallery  Settings  Log"), all);
            assertTrue(game.run("click tab-log", "tick 3").contains("[screen] opened ActionLogScreen"));
            assertTrue(game.run("click tab-builds", "tick 3").contains("[screen] opened SableListScreen"));

            // From the console, a viewer role is created with only the open permission and given
            // to Alice, and the session then acts as Alice.
            game.run("close", "console /sablecleanup role create viewer", "console /sablecleanup role viewer grant open",
                    "console /sablecleanup assign Alice viewer", "as Alice");
            String few = open(game);
            // For the viewer, the tab bar at 41,14 lists just three tabs.
            assertTrue(few.contains("41,14: Builds  Schematics  Gallery\n"), few);
            assertFalse(game.run("click tab-settings", "tick 3").contains("[screen] opened"));
            assertFalse(game.run("click deletesublevelbutton", "click deletesublevelbutton", "tick 5").contains("Deleted"),
                    "without the delete permission the button is greyed out");
            // Picking the abandoned sort without the bulk permission shows a notice instead.
            assertTrue(pickSort(game, 4).contains("Needs the bulk permission"));
            assertTrue(game.run("click tab-gallery", "tick 3").contains("[screen] opened ScreenshotGalleryScreen"));
        }
    }

    @Test
    void g13StickBugAtOnePerSecondUnlessTheRuleDisablesIt() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            open(game);
            // Live is switched on and the slider is set to 1/s, as in g6.
            game.run("click live", "click 830 522", "tick");
            // A real 2.3-second wait lets time pass at that rate.
            Thread.sleep(2300);
            assertTrue(game.run("tick", "screen").contains("get stickbugged lol"));

            // rule-egg is toggled on the Settings tab, and the test then goes back to Builds.
            game.run("click tab-settings", "tick 5", "click rule-egg", "tick 5", "click tab-builds", "tick 5");
            // After reopening, Live is still on but the message stays away.
            String off = game.run("/sablecleanup", "tick 5", "screen");
            assertTrue(off.contains("● Live"), off);
            assertFalse(off.contains("get stickbugged lol"), off);
        } finally {
            SableCleanupConfig.LIVE_REFRESH_PER_SECOND.set(20); // back to the default for the tests after
            SableCleanupConfig.LIVE_REFRESH_PER_SECOND.save();
        }
    }

    @Test
    void a3AddOnButtonGetsTheViewedBuildAndSetLiveToggles() throws Exception {
        List<ViewedSubLevel> pressed = new CopyOnWriteArrayList<>();
        // The button is registered before the game starts and stays for the whole game until the
        // finally block takes it out.
        SableViewerApi.addViewButton("Export", "Hands the view to a test add-on", pressed::add);
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Map<String, String> ids = builds(game);
            String screen = open(game);
            assertTrue(screen.contains("Export"), screen);
            // Add-on buttons sit in registration order; other add-ons (tests) may have come first.
            for (String slot : List.of("addon-rec", "addon-blender")) if (pressed.isEmpty()) game.send("click " + slot);
            assertEquals(1, pressed.size());
            // The view handed over is of Cart, which is selected when the screen opens.
            assertTrue(pressed.get(0).id().toString().startsWith(ids.get("Cart")));
            assertEquals("Cart", pressed.get(0).name());
            assertFalse(pressed.get(0).parts().isEmpty());

            // setLive from the API switches the screen's Live marker on and off without a click.
            SableViewerApi.setLive(true);
            assertTrue(game.send("screen").contains("● Live"));
            SableViewerApi.setLive(false);
            assertFalse(game.send("screen").contains("● Live"));
        } finally {
            // The hooks live as long as the game: take the test's button away again.
            Field buttons = Class.forName("com.alsalor.sablecleanup.client.ViewerHooks").getDeclaredField("BUTTONS");
            // BUTTONS is private to ViewerHooks, so it is reached through reflection. Entries are
            // matched by a toString that contains "label=Export".
            buttons.setAccessible(true);
            ((List<?>) buttons.get(null)).removeIf(b -> b.toString().contains("label=Export"));
        }
    }

    /** Sets every timestamp in a saved data file's compound {@code key} (per build) to {@code millis}. */
    private static void age(Path file, String key, long millis) throws Exception {
        // The file is read whole and compressed, with no size limit on the NBT.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        CompoundTag perBuild = root.getCompound("data").getCompound(key);
        for (String id : perBuild.getAllKeys()) {
            // A compound record gets its lastMovedAt replaced, and anything else under that id is
            // overwritten with the time itself.
            if (perBuild.get(id) instanceof CompoundTag record) record.putLong("lastMovedAt", millis);
            else perBuild.putLong(id, millis);
        }
        // The file is written back compressed so the next harness loads the aged times.
        NbtIo.writeCompressed(root, file);
    }

    private static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (Exception e) {
            // Any read failure becomes "", which matches no search.
            return "";
        }
    }

    private static Path newest(Path folder, String suffix) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            // Picks the matching file with the latest modification time. orElseThrow fails the
            // test when none exists.
            return files.filter(f -> f.toString().endsWith(suffix))
                    .max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified())).orElseThrow();
        }
    }
}
