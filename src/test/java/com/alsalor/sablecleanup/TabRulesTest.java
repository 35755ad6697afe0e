/*
 * Checks the rules behind the management screen's tabs by driving a HostHarness with clicks,
 * typing and file drops, then reading the screen text it returns. The schematic tests prepare
 * files in the folders CreateCompat reports and check which are sent, replaced or refused. The
 * backup test backdates backup files to shape runs; the log, settings and gallery tests filter
 * lists and read the counts shown. The helpers clickOn, until and schematic come from TabsTest,
 * and until is used wherever the screen shows Loading before content arrives.
 */
package com.alsalor.sablecleanup;

import static com.alsalor.sablecleanup.TabsTest.clickOn;
import static com.alsalor.sablecleanup.TabsTest.schematic;
import static com.alsalor.sablecleanup.TabsTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.config.SableLimits;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind the tabs: transfer caps, backup runs and causes, log runs and filters, who may edit what. */
class TabRulesTest {
    @TempDir
    Path dir;

    @Test
    void schematicTransfersKeepToSizeRateAndFolderLimits() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Path folder = CreateCompat.schematicsDir();
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                // Removes the folder's plain files so the file count used by the folder limit
                // below starts from zero.
                for (Path f : files.toList()) if (Files.isRegularFile(f)) Files.delete(f);
            }
            // 300,000 zero bytes: over Create's 256 KB and not a readable structure file.
            Files.write(folder.resolve("huge.nbt"), new byte[300_000]);
            schematic(folder.resolve("small.nbt"), 1, 1, 1);
            // 5 << 20 is 5,242,880 bytes, shown as 5.0 MB, past the 4 MB preview limit.
            Files.write(folder.resolve("giant.nbt"), new byte[5 << 20]);
            CompoundTag padded = NbtIo.readCompressed(folder.resolve("small.nbt"), NbtAccounter.unlimitedHeap());
            // 1.5 million random bytes do not compress, so the padded file stays above one 1 MB
            // chunk after gzip; the fixed seed makes it identical on every run.
            byte[] noise = new byte[1_500_000];
            new java.util.Random(1).nextBytes(noise);
            padded.putByteArray("padding", noise);
            NbtIo.writeCompressed(padded, folder.resolve("padded.nbt"));
            game.run("/sablecleanup", "tick 3", "click tab-schematics", "tick 3");

            // Over 4 MB is never asked for; over one 1 MB chunk is sent in pieces and put back together.
            clickOn(game, "giant  ");
            assertTrue(game.send("screen").contains("Too big to preview (5.0 MB; the limit is 4 MB)."));
            clickOn(game, "padded  ");
            // Waits until Loading is gone; after reassembly the padded file still reads as the
            // single 1x1x1 block.
            String padded2 = until(game, s -> !s.contains("Loading"), "tick", "click name", "screen");
            assertTrue(padded2.contains("1 blocks, 1 x 1 x 1"), padded2);

            // Too big for Create's table (256 KB): not uploaded; not a structure file: the preview says so.
            clickOn(game, "huge  ");
            String huge = until(game, s -> !s.contains("Loading"), "tick", "screen");
            assertTrue(huge.contains("Couldn't read this schematic file."), huge);
            // The upload is refused by size, so nothing reaches Dev's uploaded folder.
            String refused = game.run("click upload", "tick 30");
            assertTrue(refused.contains("huge.nbt is too big to load (300 KB; Create's Schematic Table allows 256 KB)."), refused);
            assertFalse(Files.exists(CreateCompat.uploadedSchematicsDir().resolve("Dev/huge.nbt")));

            // Only .nbt files (exactly that extension) are taken from a drop.
            Files.writeString(dir.resolve("notes.txt"), "x");
            schematic(dir.resolve("upper.NBT"), 1, 1, 1);
            // notes.txt is refused by its extension and upper.NBT because the match is
            // case-sensitive.
            game.run("drop " + dir.resolve("notes.txt"), "drop " + dir.resolve("upper.NBT"), "tick 3");
            assertFalse(Files.exists(folder.resolve("notes.txt")) || Files.exists(folder.resolve("upper.NBT")));

            // A full folder refuses new names but still takes a replacement of an existing file.
            schematic(dir.resolve("small.nbt"), 2, 1, 1);
            schematic(dir.resolve("extra.nbt"), 1, 1, 1);
            // The folder now holds four files, huge, small, giant and padded, so a cap of 4 makes
            // it full.
            SableLimits.MAX_SCHEMATIC_FILES.set(4);
            try {
                String full = game.run("drop " + dir.resolve("extra.nbt"), "tick 3", "drop " + dir.resolve("small.nbt"), "tick 3");
                assertTrue(full.contains("Schematic folder full (4). Delete one first."), full);
                assertFalse(Files.exists(folder.resolve("extra.nbt")));
                // The dropped small.nbt is the 2x1x1 version, so equal sizes show the existing
                // file was written over.
                assertEquals(Files.size(dir.resolve("small.nbt")), Files.size(folder.resolve("small.nbt")));
            } finally {
                // Put back in finally because the limit is a static setting that would otherwise
                // outlive this test.
                SableLimits.MAX_SCHEMATIC_FILES.set(500);
            }

            // Each dropped file costs its size at the configured speed before the next may follow.
            Files.write(dir.resolve("first.nbt"), new byte[100_000]);
            Files.write(dir.resolve("second.nbt"), new byte[100_000]);
            // Two 100,000-byte drops: the first is taken and the second must wait.
            String limited = game.run("drop " + dir.resolve("first.nbt"), "tick 3", "drop " + dir.resolve("second.nbt"), "tick 3");
            assertTrue(Files.exists(folder.resolve("first.nbt")) && !Files.exists(folder.resolve("second.nbt")), limited);
            assertTrue(limited.contains("Schematic transfers are speed-limited on this server. Try again in 27s."), limited);
            // 540 ticks are the 27 seconds asked for, at 20 ticks a second.
            game.run("tick 540", "drop " + dir.resolve("second.nbt"), "tick 3");
            assertTrue(Files.exists(folder.resolve("second.nbt")));
        }
    }

    @Test
    void withoutManagingSchematicsAPlayerMayBrowseButNotUploadOrDelete() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Path folder = CreateCompat.schematicsDir();
            Files.createDirectories(folder);
            schematic(folder.resolve("shared.nbt"), 1, 1, 1);
            // Alice gets a new role granted only open and schematic.
            game.run("login Alice", "as Dev", "/sablecleanup role create builders", "/sablecleanup role builders grant open",
                    "/sablecleanup role builders grant schematic", "/sablecleanup assign Alice builders", "as Alice",
                    "/sablecleanup", "tick 3");
            String tabs = game.run("click tab-schematics", "tick 3", "screen");
            // Her tab bar shows Builds, Schematics and Gallery and nothing more.
            assertTrue(tabs.contains("shared  ") && tabs.contains(": Builds  Schematics  Gallery\n"), tabs);
            clickOn(game, "shared  ");
            // Upload and a double delete click are tried; the file stays and nothing is uploaded
            // under her name.
            game.run("tick 3", "click upload", "tick 30", "click delete", "click delete", "tick 3");
            assertTrue(Files.exists(folder.resolve("shared.nbt")));
            assertFalse(Files.exists(CreateCompat.uploadedSchematicsDir().resolve("Alice/shared.nbt")));
        }
    }

    @Test
    void backupsSplitIntoRunsAtGapsAndNameTheirCauseOnlyWhenTheLogHasIt() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 2 11 66 3", "oak_planks");
            String c = game.build("20 64 2 21 64 3", "glass");
            // Three actions write one backup each: two deletes and one disassemble.
            game.run("/sablecleanup delete " + a, "/sablecleanup delete " + b, "/sablecleanup disassemble " + c, "tick 3");
            Path backups = dir.resolve("world/sablecleanup/backups");
            // Waits for all three files before their times are changed.
            CommandJobsTest.awaitBackups(dir.resolve("world"), 3);
            long now = System.currentTimeMillis();
            try (Stream<Path> files = Files.list(backups)) {
                for (Path f : files.toList()) {
                    // a long before; b ten seconds before c, so c is surely the run's newest.
                    long ago = f.toString().contains(a) ? 20 * 60_000 : f.toString().contains(b) ? 10_000 : 0;
                    Files.setLastModifiedTime(f, FileTime.fromMillis(now - ago));
                }
            }
            String list = game.run("/sablecleanup", "tick 3", "click tab-backups", "tick 3", "screen");
            // b and c are one run named by its newest member; a, saved long before and far from its log line, stands alone.
            assertTrue(list.contains("+Disassembled, ") && list.contains("2 builds"), list);
            // a stands alone under the generic Backed up label with its month.
            assertTrue(list.contains(a + "  1 KB") && list.contains("Backed up " + month(now - 20 * 60_000)), list);

            // Searching deleted finds b alone, pulled out of its run with c, and not a.
            String found = game.run("click searchbackups", "type deleted", "screen");
            assertTrue(found.contains(b + "  1 KB") && found.contains("Deleted " + month(now - 10_000)) && !found.contains(c + "  ") && !found.contains(a + "  "), found);
        }
    }

    /** The month as the Backups tab prints a file's time. */
    private static String month(long millis) {
        // Locale.ROOT keeps the month abbreviation the same whatever the machine's language.
        return new java.text.SimpleDateFormat("MMM", java.util.Locale.ROOT).format(new java.util.Date(millis));
    }

    @Test
    void logNamesEachKindOfActionAndKeepsRunsApart() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 2 11 66 3", "oak_planks");
            // The rename, delete, restore and role assignment give the four log entries the
            // filters count.
            game.run("/sablecleanup rename " + a + " Keep", "/sablecleanup delete " + b, "tick 40", "/sablecleanup", "tick 3",
                    "click tab-backups", "tick 3");
            clickOn(game, b + "  ");
            // Restores b from its backup, then gives Alice the helper role so a permission change
            // is logged.
            game.run("tick 3", "click restore-wasbutton", "tick 5", "login Alice", "as Dev", "/sablecleanup assign Alice helper", "tick");

            game.run("/sablecleanup", "tick 3", "click tab-log");
            String log = until(game, s -> !s.contains("Loading"), "tick", "screen");
            assertTrue(log.contains("Renamed  " + a) && log.contains("Was unnamed"), log);
            assertTrue(log.contains("Restored") && log.contains("From backup of "), log);
            game.send("click sortauditlogdropdown");
            clickOn(game, "Permission changes");
            String perms = game.send("screen");
            // Each filter leaves one of the four entries.
            assertTrue(perms.contains("1 of 4 entries") && perms.contains("Role changed"), perms);
            game.send("click sortauditlogdropdown");
            clickOn(game, "Restores");
            assertTrue(game.send("screen").contains("1 of 4 entries"));
        }
    }

    @Test
    void operatorsAreNotEditableAndTheTableFiltersByRoleAndName() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            game.run("login Alice", "login Bob", "as Dev", "/sablecleanup assign Bob helper", "/sablecleanup", "tick 3",
                    "click tab-settings", "tick 3");
            clickOn(game, "Dev");
            // Dev is an operator: clicking a permission must create no override, and the roles
            // page says operators have every permission.
            String op = game.run("click perm-teleport", "tick 3", "/sablecleanup roles", "tick", "screen");
            assertTrue(op.contains("Operator: has every permission.") && !op.contains("override"), op);

            game.send("click sortbyroledropdown");
            clickOn(game, "Helper");
            String helpers = game.send("screen");
            // Filtering by the Helper role shows Bob and neither Alice nor Dev.
            assertTrue(helpers.contains("Bob") && !helpers.contains("Alice") && !helpers.contains("38,122: Dev"), helpers);
            game.send("click sortbyroledropdown");
            clickOn(game, "All");
            // Typing ali matches Alice by name and not Bob.
            String named = game.run("click playerrolesearch", "type ali", "screen");
            assertTrue(named.contains("Alice") && !named.contains("Bob"), named);
        }
    }

    @Test
    void galleryNamesShotsByBuildSearchesAndCopiesThePathWhenNoImageCanBeHanded() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Path shots = FMLPaths.GAMEDIR.get().resolve("sablecleanup/screenshots");
            Files.createDirectories(shots);
            // Clears earlier screenshots from the shared game folder so only the two written below
            // are shown.
            try (Stream<Path> files = Files.list(shots)) {
                for (Path f : files.toList()) if (Files.isRegularFile(f)) Files.delete(f);
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            // Blank 40x30 PNGs; the gallery names each by the part before the date, Ship and Cart.
            javax.imageio.ImageIO.write(image, "png", shots.resolve("Ship_2026-01-02_03-04-05.png").toFile());
            javax.imageio.ImageIO.write(image, "png", shots.resolve("Cart_2026-01-02_03-04-05_2.png").toFile());
            Files.setLastModifiedTime(shots.resolve("Cart_2026-01-02_03-04-05_2.png"), FileTime.fromMillis(System.currentTimeMillis() - 60_000));
            game.run("/sablecleanup", "tick 3", "click tab-gallery");
            String grid = until(game, s -> !s.contains("Loading"), "tick", "screen");
            assertTrue(grid.contains("Ship  Cart") || grid.contains("Cart  Ship"), grid);
            // sh matches Ship only, one of the two pictures.
            assertTrue(game.run("click search", "type sh", "screen").contains("1 of 2 pictures"));
            // Appending zz gives shzz, which matches nothing; the two backspaces go back to sh.
            assertTrue(game.run("type zz", "screen").contains("No matches."));
            game.run("press backspace", "press backspace");

            game.send("click frame-7");
            Path shown = shots.resolve("Ship_2026-01-02_03-04-05.png");
            // Deleting the shown file before ctrl+c leaves no image to hand over, so the path is
            // copied instead.
            Files.delete(shown);
            game.send("press ctrl+c");
            String copied = until(game, s -> s.contains("copied the file path instead"), "tick", "screen");
            assertEquals(shown.toAbsolutePath().toString(), Minecraft.getInstance().keyboardHandler.getClipboard(), copied);
        }
    }
}
