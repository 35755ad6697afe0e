/*
 * Drives a running game through a harness by sending it command lines, then checks the text it
 * prints, including a dump of the current screen, against each of five tabs of the mod's screen.
 * Each test opens its own harness on a world under the JUnit temporary directory and closes it
 * through try-with-resources. Rows are matched as plain substrings. The helpers find a row's pixel
 * position in the dump in order to click it, poll with real sleeps while work finishes off the
 * game threads, and build or count the files the tabs act on.
 */
package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alsalor.sablecleanup.compat.CreateCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;

/** The Schematics, Backups, Gallery, Settings and Log tabs, opened from the Builds screen's tab strip. */
class TabsTest {
    /**
     * JUnit gives each test method a fresh directory; the world, its backups and its serverconfig
     * folder all live under it.
     */
    @TempDir
    Path dir;

    // ---------------------------------------------------------------- T1 Schematics

    @Test
    void schematicsTabListsPreviewsUploadsImportsAndDeletes() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // The schematics folder is not under the temporary directory, so it is emptied first;
            // otherwise files from earlier runs would add rows.
            Path folder = emptySchematicsFolder();
            schematic(folder.resolve("tower.nbt"), 1, 3, 1);
            // 7,200,000 ms is two hours, so tower shows "2 hours ago" and is older than bridge,
            // which the next assertion expects to be listed first.
            Files.setLastModifiedTime(folder.resolve("tower.nbt"), FileTime.fromMillis(System.currentTimeMillis() - 7_200_000));
            schematic(folder.resolve("bridge.nbt"), 4, 1, 2);
            Path drop = dir.resolve("Dropped house.nbt");
            schematic(drop, 2, 2, 2);
            Path big = dir.resolve("big.nbt");
            // 300,000 zero bytes, not valid NBT; only its size matters, and the test expects it to
            // be refused rather than copied.
            Files.write(big, new byte[300_000]);
            // The drop callback the window had before (the game's own) takes drops again once the tab is left.
            List<String> gameDrops = new ArrayList<>();
            long window = Minecraft.getInstance().getWindow().getWindow();
            // The window is given a known callback before the tab opens, so the test can check
            // that the tab hands drops back to it on exit; gameDrops records each name it
            // receives.
            GLFWDropCallback gameCallback = GLFWDropCallback.create((w, n, names) -> gameDrops.add(GLFWDropCallback.getName(names, 0)));
            GLFW.glfwSetDropCallback(window, gameCallback);

            String list = game.run("/sablecleanup", "tick 3", "click tab-schematics", "tick 3", "screen");
            assertTrue(list.contains("opened SchematicsScreen"), list);
            // The two trailing spaces match the row label rather than other text that mentions the
            // file name.
            assertTrue(list.indexOf("bridge  ") < list.indexOf("tower  ") && list.contains("2 hours ago"), list);

            clickOn(game, "tower  ");
            // The preview loads off the game thread, so the commands are repeated until "Loading"
            // is gone; a 1 x 3 x 1 schematic holds 3 blocks.
            String preview = until(game, s -> !s.contains("Loading"), "tick", "click name", "screen");
            assertTrue(preview.contains("3 blocks, 1 x 3 x 1"), preview);

            // The "tick 30" gives the upload time to finish before the chat line, the file under
            // the "Dev" folder and the inventory item are checked.
            String upload = game.run("click upload", "tick", "screen", "tick 30");
            assertTrue(upload.contains("Uploading "), upload);
            assertTrue(upload.contains("[chat] [Sable Cleanup] Schematic 'tower.nbt' uploaded to inventory."), upload);
            assertTrue(Files.isRegularFile(CreateCompat.uploadedSchematicsDir().resolve("Dev/tower.nbt")));
            // The uploaded item's data records both the file name and the owning player.
            assertTrue(Arrays.stream(Minecraft.getInstance().player.getInventory().items).anyMatch(
                    s -> s.getData().getString("file").equals("tower.nbt") && s.getData().getString("owner").equals("Dev")));

            // Both files are dropped together; the small one must be copied byte for byte under
            // its own name, and the large one refused with no copy left.
            String dropped = game.run("drop " + drop, "drop " + big, "tick 3", "screen");
            assertArrayEquals(Files.readAllBytes(drop), Files.readAllBytes(folder.resolve("Dropped house.nbt")));
            assertTrue(dropped.contains("Dropped house  "), dropped);
            assertTrue(dropped.contains("big.nbt is too large to import") && !Files.exists(folder.resolve("big.nbt")), dropped);

            clickOn(game, "bridge  ");
            // The first delete click only arms the action, so the file must still exist.
            String armed = game.run("click delete", "tick", "screen");
            assertTrue(armed.contains("Click delete again to delete bridge.") && Files.exists(folder.resolve("bridge.nbt")), armed);
            String deleted = game.run("click delete", "tick 3", "screen");
            // assertFalse on an OR requires both that the file is gone and that its row has left
            // the list.
            assertFalse(Files.exists(folder.resolve("bridge.nbt")) || deleted.contains("bridge  "), deleted);

            // The harness prints a "[host] open" line in place of opening the folder, which lets
            // the path be checked.
            String opened = game.run("click open-folder");
            assertTrue(opened.contains("[host] open " + folder), opened);
            // After escape, a new drop must reach the earlier callback exactly once, so the list
            // holds just that one path.
            game.run("press escape", "drop " + drop);
            assertEquals(List.of(drop.toString()), gameDrops);
            // The callback from create is native memory, so it is unset from the window and freed
            // before the harness closes.
            GLFW.glfwSetDropCallback(window, null);
            gameCallback.free();
        }
    }

    // ---------------------------------------------------------------- T2 Backups

    @Test
    void backupsTabGroupsByRunPreviewsRestoresAndDeletes() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // build returns the new build's id from two corner positions and a block name.
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 2 11 66 3", "oak_planks");
            String c = game.build("20 64 2 21 64 3", "glass");
            // Two deletes and one disassemble are done in one go, and "tick 30" lets their backups
            // be written; the tab then shows them as one group of "3 builds".
            game.run("/sablecleanup delete " + a, "/sablecleanup delete " + b, "/sablecleanup disassemble " + c, "tick 30");

            String list = game.run("/sablecleanup", "tick 3", "click tab-backups", "tick 3", "screen");
            assertTrue(list.contains("3 builds"), list);
            // Clicking the group row expands it to show each build with its action.
            clickOn(game, "3 builds");
            String open = game.send("screen");
            assertTrue(open.contains(a + "  ") && open.contains(c + "  ") && open.contains("Disassembled")
                    && open.contains("Deleted"), open);

            clickOn(game, a + "  ");
            // The detail loads off the game thread, so the test polls until the position line
            // appears.
            String preview = until(game, s -> s.contains("Where  3, 65, 3"), "tick", "screen");
            assertTrue(preview.contains("What  Deleted") && preview.contains("Where  3, 65, 3"), preview);
            // Restoring "here" must bring back one sub-level, which the list command reports.
            String here = game.run("click restore-herebutton", "tick 5", "/sablecleanup list", "tick");
            assertTrue(here.contains("[chat] 1 sub-level(s):"), here);

            clickOn(game, b + "  ");
            // Restoring "where it was" puts b back in its original box from 10,64,2 to 11,66,3,
            // which the list reports as 11, 65, 3 beside the first restore.
            String was = game.run("tick 40", "click restore-wasbutton", "tick 5", "/sablecleanup list", "tick");
            assertTrue(was.contains("[chat] 2 sub-level(s):") && was.contains("overworld 11, 65, 3"), was);

            Path backups = dir.resolve("world/sablecleanup/backups");
            clickOn(game, c + "  ");
            // The first delete click only arms the action, so one backup file whose name holds c's
            // id must remain until the second click.
            game.run("tick 3", "click deletebackupbutton", "tick");
            assertEquals(1, count(backups, c));
            game.run("click deletebackupbutton", "tick 3");
            assertEquals(0, count(backups, c));
        }
    }

    // ---------------------------------------------------------------- T3 Gallery

    @Test
    void galleryShowsShotsAndGifsStepsCopiesFiltersAndDeletes() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // The screenshots folder is under the game directory, shared between runs, so it is
            // emptied first.
            Path shots = emptyScreenshotsFolder();
            game.build("2 64 2 4 65 4", "stone");
            game.run("/sablecleanup", "tick 3");
            // The predicate ignores the printed text and counts PNG files, so the button is
            // clicked again until exactly one screenshot exists.
            until(game, s -> count(shots, ".png") == 1, "tick", "click screenshotbutton");
            game.run("click recordgifbutton", "tick");
            // Real time passes between starting and stopping so the recording covers wall-clock
            // time, not just ticks.
            Thread.sleep(300);
            game.run("tick 3", "click recordgifbutton");
            until(game, s -> s.contains("GIF saved to the gallery"), "tick", "screen");

            game.send("click tab-gallery");
            String grid = until(game, s -> !s.contains("Loading"), "tick", "screen");
            assertTrue(grid.contains("2 pictures") && grid.contains("GIF"), grid);
            // Each click on "show" moves the filter on: stills only (1 of 2), then GIFs, then back
            // to all.
            assertTrue(game.run("click show", "screen").contains("1 of 2 pictures"));
            assertTrue(game.run("click show", "screen").contains("Show: GIFs"));
            assertTrue(game.run("click show", "screen").contains("2 pictures"));
            // The screen and the client config text are captured before the snap-size click so
            // both can be compared after it.
            String before = game.send("screen"), saved = Files.readString(configFile());
            String after = game.run("click snap-size", "screen");
            // assertFalse on an OR requires both that the shown resolution changed and that the
            // config file was rewritten.
            assertFalse(resolution(before).equals(resolution(after)) || saved.equals(Files.readString(configFile())), after);

            // frame-7 opens the GIF in the single-picture view, which has a "< Back" control.
            String gif = game.run("click frame-7", "tick 3", "screen");
            assertTrue(gif.contains(", GIF)") && gif.contains("< Back"), gif);
            // Right steps to the next picture, the still, which may need loading again.
            game.send("press right");
            String still = until(game, s -> !s.contains("Loading"), "tick", "screen");
            assertTrue(still.contains(".png") || !still.contains(", GIF)"), still);

            Path png = only(shots, ".png");
            // The copied bytes are read back with xclip and must equal the PNG file exactly.
            game.send("press ctrl+c");
            String copied = until(game, s -> s.contains("Copied image to clipboard."), "tick", "screen");
            assertArrayEquals(Files.readAllBytes(png), xclip(), copied);

            // 50 pixels past the "< Back" position plus the 214-pixel offset lands on the delete
            // control; the first click asks for confirmation and the second deletes the file.
            clickOn(game, "< Back", 214 + 50);
            assertTrue(game.send("screen").contains("Confirm delete?"));
            clickOn(game, "< Back", 214 + 50);
            assertFalse(Files.exists(png));
            // After escape the grid must show the single remaining picture.
            assertTrue(game.run("press escape", "screen").contains("1 picture"));
            assertTrue(game.run("click open-folder").contains("[host] open " + shots));
        }
    }

    // ---------------------------------------------------------------- T4 Settings

    @Test
    void settingsTabChangesRolesOverridesRulesAndLimits() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // Two more players join, then commands run as Dev, so the table has rows to sort and
            // show roles for.
            String table = game.run("login Alice", "login Bob", "as Dev", "/sablecleanup", "tick 3", "click tab-settings", "tick 3", "screen");
            // Alice must be listed before Bob, and the table must show both an operator and a
            // player with no role.
            assertTrue(table.indexOf("Alice") < table.indexOf("Bob") && table.contains("Operator") && table.contains("No role"), table);

            clickOn(game, "Alice");
            // dropdown-2 opens the role dropdown for the selected row, and clicking "Helper" picks
            // that role.
            game.send("click dropdown-2");
            clickOn(game, "Helper");
            String role = game.run("tick 3", "screen", "/sablecleanup roles", "tick");
            // "38,76: Helper" is the screen dump's line for the dropdown at that pixel position,
            // and the roles command confirms the stored assignment.
            assertTrue(role.contains("38,76: Helper") && role.contains("Assigned: Alice = helper"), role);

            // Two permission toggles add two overrides on top of Alice's helper role.
            String over = game.run("click perm-teleport", "tick 3", "click perm-4", "tick 3", "/sablecleanup roles", "tick");
            assertTrue(over.contains("Alice = helper +2 override(s)"), over);
            // Toggling teleport again removes that override, leaving one.
            String reset = game.run("click perm-teleport", "tick 3", "/sablecleanup roles", "tick");
            assertTrue(reset.contains("Alice = helper +1 override(s)"), reset);

            // Reads the server config files as written on disk, so these are the defaults before
            // any change.
            String rules = serverConfig();
            assertTrue(rules.contains("notifyOwners = true") && rules.contains("renderWarningBlocks = 25000"), rules);
            // rule-notify turns owner notices off, and l1-plus raises the warning limit from
            // 25,000 to 50,000; both must reach the saved config.
            String limit = game.run("click rule-notify", "tick 3", "click l1-plus", "tick 3", "screen");
            assertTrue(limit.contains("50,000 blocks"), limit);
            assertTrue(serverConfig().contains("notifyOwners = false") && serverConfig().contains("renderWarningBlocks = 50000"));
        }
    }

    // ---------------------------------------------------------------- T5 Log

    @Test
    void logTabSearchesFiltersAndFoldsBulkRuns() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // Built in the order a, c, b, so the log's order checks do not follow the build order.
            String a = game.build("2 64 2 4 65 4", "stone");
            String c = game.build("20 64 2 21 64 3", "glass");
            String b = game.build("10 64 2 11 66 3", "oak_planks");
            game.run("/sablecleanup", "tick 3");
            // Clicks 8 pixels left of each row's text so all three builds take part in the bulk
            // action.
            for (String id : new String[] {a, b, c}) clickOn(game, id + "  ", -8);
            String bulk = game.run("click frozencheckbox", "tick 10");
            assertTrue(bulk.contains("Bulk freeze: 3 done"), bulk);
            // After a pause, c is deleted and a renamed, giving five entries: three freezes, a
            // delete and a rename.
            game.run("close", "tick 40", "/sablecleanup delete " + c, "tick", "/sablecleanup rename " + a + " Keep", "tick");

            String log = game.run("/sablecleanup", "tick 3", "click tab-log", "tick 3", "screen");
            // The three freezes fold into one "Bulk freeze" row marked "+", while the entry count
            // still counts each build.
            assertTrue(log.contains("5 entries") && log.contains("+ ") && log.contains("Bulk freeze  3 builds"), log);
            // Entries are listed newest first: rename, then delete, then the bulk run.
            assertTrue(log.indexOf("Renamed") < log.indexOf("Deleted") && log.indexOf("Deleted") < log.indexOf("Bulk freeze"), log);
            clickOn(game, "Bulk freeze");
            String open = game.send("screen");
            // Splitting on "Frozen" with limit -1 gives four pieces for exactly three occurrences,
            // one per folded build, and the row is now marked "-".
            assertTrue(open.contains("- ") && open.split("Frozen", -1).length == 4, open);

            game.send("click sortauditlogdropdown");
            clickOn(game, "Removals");
            String removals = game.send("screen");
            // The Removals filter keeps only the delete, shown as 1 of 5.
            assertTrue(removals.contains("1 of 5 entries") && removals.contains("Deleted") && !removals.contains("Frozen"), removals);
            game.send("click sortauditlogdropdown");
            clickOn(game, "All");
            // Searching for c's id finds its freeze inside the bulk run and its delete: 2 of 5.
            String found = game.run("click auditlogsearch", "type " + c, "screen");
            assertTrue(found.contains("2 of 5 entries") && found.contains("Deleted") && found.contains("Frozen"), found);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Types {@code lines} again (real time passing between, for work done off the game threads) until what they print passes. */
    static String until(HostHarness game, java.util.function.Predicate<String> done, String... lines) throws InterruptedException {
        String out = "";
        // Runs the lines at most 100 times, sleeping 50 ms after each failed check (about 5 s plus
        // run time), and returns the last output even if the check never passed, so the caller's
        // assertion shows it.
        for (int i = 0; i < 100 && !done.test(out = game.run(lines)); i++) Thread.sleep(50);
        return out;
    }

    /** Clicks the first line the screen shows that holds {@code text}, just inside where that line starts. */
    static void clickOn(HostHarness game, String text) {
        // 2 pixels keeps the click just inside the row's left edge.
        clickOn(game, text, 2);
    }

    /** Clicks {@code dx} pixels right of where the first line holding {@code text} starts. */
    static void clickOn(HostHarness game, String text, int dx) {
        String screen = game.send("screen");
        // Screen-dump lines read as two spaces, "x,y", a colon and the text; (?m) lets ^ and $
        // match at each line.
        Matcher m = Pattern.compile("(?m)^  (\\d+),(\\d+): (.*)$").matcher(screen);
        while (m.find()) {
            if (m.group(3).contains(text)) {
                // Adds dx across and 3 pixels down so the click lands inside the row, for example
                // "  38,76: Helper" with dx 2 clicks at 40 79.
                game.send("click " + (Integer.parseInt(m.group(1)) + dx) + " " + (Integer.parseInt(m.group(2)) + 3));
                return;
            }
        }
        // Failing shows the whole screen dump so the missing row can be seen.
        throw new AssertionError("no \"" + text + "\" on the screen:\n" + screen);
    }

    private static Path emptyScreenshotsFolder() throws IOException {
        Path folder = FMLPaths.GAMEDIR.get().resolve("sablecleanup/screenshots");
        Files.createDirectories(folder);
        try (Stream<Path> files = Files.list(folder)) {
            // Only regular files are deleted; subfolders are left.
            for (Path f : files.toList()) if (Files.isRegularFile(f)) Files.delete(f);
        }
        return folder;
    }

    private static Path only(Path folder, String suffix) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Files.list has no set order, so this only gives a definite file when one name ends
            // with the suffix; with none, orElseThrow fails.
            return files.filter(f -> f.toString().endsWith(suffix)).findFirst().orElseThrow();
        }
    }

    private static String resolution(String screen) {
        // The first "Resolution:" value up to whitespace is taken; a screen without one fails the
        // test.
        Matcher m = Pattern.compile("Resolution: (\\S+)").matcher(screen);
        assertTrue(m.find(), screen);
        return m.group(1);
    }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("sablecleanup-client.toml");
    }

    private String serverConfig() throws IOException {
        StringBuilder all = new StringBuilder();
        // Concatenates every file in the world's serverconfig folder, so a key check does not
        // depend on which file holds it.
        try (Stream<Path> files = Files.list(dir.resolve("world/serverconfig"))) {
            for (Path f : files.toList()) all.append(Files.readString(f));
        }
        return all.toString();
    }

    /** The image on the X clipboard, read back as a person would paste it. */
    private static byte[] xclip() throws Exception {
        // Needs xclip on the path and an X display; asks for the clipboard as image/png.
        Process p = new ProcessBuilder("xclip", "-selection", "clipboard", "-o", "-t", "image/png").start();
        byte[] out = p.getInputStream().readAllBytes();
        // Output is read fully before waiting, so a large image cannot fill the pipe and stall the
        // process.
        p.waitFor();
        return out;
    }

    private static Path emptySchematicsFolder() throws IOException {
        Path folder = CreateCompat.schematicsDir();
        Files.createDirectories(folder);
        try (Stream<Path> files = Files.list(folder)) {
            for (Path f : files.toList()) if (Files.isRegularFile(f)) Files.delete(f);
        }
        return folder;
    }

    /** A structure file of stone, {@code x} by {@code y} by {@code z}. */
    static void schematic(Path file, int x, int y, int z) throws IOException {
        // Builds the structure NBT layout: a one-entry palette, a blocks list of positions with
        // palette index 0, an empty entities list and a size.
        CompoundTag tag = new CompoundTag();
        ListTag palette = new ListTag();
        CompoundTag stone = new CompoundTag();
        stone.putString("Name", "minecraft:stone");
        palette.add(stone);
        ListTag blocks = new ListTag();
        // Writes one entry per cell, x * y * z in all; 1, 3, 1 gives the 3 blocks the preview
        // reports.
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                for (int k = 0; k < z; k++) {
                    CompoundTag block = new CompoundTag();
                    block.put("pos", ints(i, j, k));
                    block.putInt("state", 0);
                    blocks.add(block);
                }
            }
        }
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        tag.put("size", ints(x, y, z));
        // Written gzip-compressed, as structure files are stored.
        NbtIo.writeCompressed(tag, file);
    }

    private static ListTag ints(int... v) {
        ListTag list = new ListTag();
        for (int i : v) list.add(IntTag.valueOf(i));
        return list;
    }

    private static long count(Path folder, String contains) {
        try (Stream<Path> files = Files.list(folder)) {
            // Substring match on the file name only, such as a build id or ".png".
            return files.filter(f -> f.getFileName().toString().contains(contains)).count();
        } catch (IOException e) {
            // Rethrown unchecked so count can be called inside the lambda passed to until.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
