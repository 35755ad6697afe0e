/*
 * Runs the /sablecleanup commands end to end by typing lines into a HostHarness on a fresh world
 * folder, then matching the printed chat, console, action-bar and screen text. Builds are made
 * with HostHarness.build, and the 8-character id it returns is passed on to the commands. Tests
 * that check what survives a restart close one harness and open another on the same folder, so
 * only saved data carries over; editSaved and ageEverything change that saved NBT in the gap.
 * awaitBackups and HostHarness.awaitIo hold a test until backup files written on the IO pool are
 * complete.
 */
package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import com.alsalor.sablecleanup.remote.RemoteContent;

/** The /sablecleanup command jobs C1-C13, each typed in the host on builds made there. */
class CommandJobsTest {
    /**
     * JUnit gives each test method a new, empty folder, so no test sees another's world, roles
     * file or backups.
     */
    @TempDir
    Path dir;

    Path world() {
        // Every harness in a test opens this same path, which is how a second harness sees what
        // the first one saved.
        return dir.resolve("world");
    }

    /** Backups are written on the IO pool: waits (a few seconds at most) until the world has {@code count} of them,
     *  all written. */
    static void awaitBackups(Path world, int count) throws Exception {
        Path backups = world.resolve("sablecleanup/backups");
        // 250 rounds with a 20 ms sleep each bound the wait to about five seconds.
        for (int i = 0; i < 250; i++) {
            // The folder appears only with the first backup, and Files.list would throw on a
            // missing folder.
            if (Files.isDirectory(backups)) {
                try (Stream<Path> files = Files.list(backups)) {
                    // The check is "at least", so extra backups still pass. A file that is already
                    // listed may still be half written, which is why awaitIo runs before
                    // returning.
                    if (files.count() >= count) {
                        HostHarness.awaitIo();
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        // Reached only after all 250 rounds end short of count.
        throw new AssertionError("fewer than " + count + " backups in " + backups);
    }

    /** Whether /sablecleanup list printed the build's row, loaded, at a place starting with {@code where}, whoever owns it. */
    static boolean row(String printed, String id, String label, String where) {
        // The id goes into the pattern as it stands, while label and place are quoted so a comma
        // or dot in them matches literally. "by .+" accepts any owner text, and find() lets the
        // place be a prefix, so "0, 65, " matches any Z. Fields are split by two spaces, as in "
        // <id>  unnamed  by <owner>  loaded  overworld 3, 65, 3".
        return Pattern.compile(" " + id + "  " + Pattern.quote(label) + "  by .+  loaded  overworld " + Pattern.quote(where)).matcher(printed).find();
    }

    static MinecraftServer server() {
        // Callers use this only while a harness is open, since it returns that harness's running
        // server.
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** Rewrites a saved-data file of the overworld between runs, as a person editing the save would. */
    static void editSaved(Path world, String name, Consumer<CompoundTag> edit) throws Exception {
        // Saved data is compressed NBT at data/<name>.dat under the world folder.
        Path file = world.resolve("data").resolve(name + ".dat");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // The edit changes the "data" compound in place. The change reaches the file because that
        // compound is a child of root, and root is written back whole.
        edit.accept(root.getCompound("data"));
        NbtIo.writeCompressed(root, file);
    }

    @Test
    void c1TheOpenListKeyShowsThePlayersBuilds() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            // The key press opens the screen only once the ticks run.
            String opened = game.run("key open_list", "tick 5");
            assertTrue(opened.contains("[screen] opened SableListScreen"), opened);
            // "screen" prints the contents of the screen that is open.
            String screen = game.send("screen");
            // Build a's box, 2..4 by 64..65 by 2..4, holds 3 x 2 x 3 = 18 stone, which is the
            // "Blocks  18" row. The oak box holds 2 x 1 x 2 = 4.
            assertTrue(screen.contains(a) && screen.contains(b) && screen.contains("Blocks  18"), screen);
            // The console has no screen to open.
            String console = game.run("close", "console /sablecleanup");
            assertTrue(console.contains("[console] A player is required") && !console.contains("[screen] opened"), console);
        }
    }

    @Test
    void c2TheRemoteLandsInTheInventoryThenDropsWhenFull() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String first = game.run("/sablecleanup remote", "tick");
            assertTrue(first.contains("[chat] Here's your remote."), first);
            ServerPlayer dev = server().getPlayerList().getPlayerByName("Dev");
            Item remote = RemoteContent.REMOTE.get();
            // Together with the first remote this gives 36, one for each of the 36 main inventory
            // slots.
            for (int i = 1; i < 36; i++) game.send("/sablecleanup remote");
            // Every slot holds a single remote, so the remotes did not stack and the inventory is
            // now full.
            assertTrue(Stream.of(dev.getInventory().items).allMatch(s -> s.getItem() == remote && s.getCount() == 1));
            assertTrue(dev.serverLevel().getAllEntities().stream().noneMatch(e -> e instanceof ItemEntity));
            // The 37th remote has no slot left, so it must show up as exactly one dropped item
            // entity.
            game.send("/sablecleanup remote");
            assertEquals(1, dev.serverLevel().getAllEntities().stream()
                    .filter(e -> e instanceof ItemEntity i && i.getItem().getItem() == remote).count());
        }
    }

    @Test
    void c3c4AssignmentsAreListedAndSurviveARestart() throws Exception {
        // This is not a try-with-resources, because game is reassigned after the restart. The
        // second harness is closed in the finally block.
        HostHarness game = new HostHarness(world());
        // @a picks all three online players and makes each a helper. The console then gives Sam
        // moderator, which replaces helper, as the listing after the restart shows.
        String assigned = game.run("login Alex", "login Sam", "as Dev", "/sablecleanup assign @a helper",
                "console /sablecleanup assign Sam moderator", "tick");
        assertTrue(assigned.contains("[chat] Gave Alex the Sable Cleanup role \"helper\"."), assigned);
        assertTrue(assigned.contains("[console] Gave Sam the Sable Cleanup role \"moderator\"."), assigned);
        // The first harness is closed here, so the second one can only know the assignments from
        // what was saved.
        game.close();
        game = new HostHarness(world());
        try {
            // Alex and Sam are not logged in at this point, so their rows come from the saved
            // assignments, listed under their stored names.
            String roles = game.run("/sablecleanup roles", "tick");
            assertTrue(roles.contains("[chat]   helper: open, teleport, ignore") && roles.contains("Alex = helper")
                    && roles.contains("Sam = moderator") && roles.contains("Dev = helper"), roles);
            // Both players log in again so that @a reaches them. Afterwards no assignment is left,
            // including Dev's.
            String removed = game.run("login Alex", "login Sam", "as Dev", "/sablecleanup remove @a", "/sablecleanup roles", "tick");
            assertTrue(removed.contains("Removed Sam's Sable Cleanup role \"moderator\".")
                    && removed.contains("Removed Alex's Sable Cleanup role \"helper\".")
                    && removed.contains("No players assigned yet"), removed);
        } finally {
            game.close();
        }
    }

    @Test
    void c5RoleEditsRewriteTheWorldsRolesFile() throws Exception {
        // The roles file sits in the world's own serverconfig folder, so each world has its own
        // copy.
        Path toml = world().resolve("serverconfig").resolve("sablecleanup-roles.toml");
        try (HostHarness game = new HostHarness(world())) {
            // Role and permission names are matched without case: "Builder" is stored as builder
            // and "RENAME" as rename. For builder, granting delete gives "delete", granting rename
            // gives "delete, rename", and revoking delete leaves "rename".
            String made = game.run("/sablecleanup role create Builder", "/sablecleanup role builder grant delete",
                    "/sablecleanup role builder grant RENAME", "/sablecleanup role builder revoke delete",
                    "/sablecleanup role helper grant *", "/sablecleanup role moderator revoke log", "tick");
            assertTrue(made.contains("Created role \"builder\"") && made.contains("Granted rename to role \"builder\". Now: delete, rename.")
                    && made.contains("Revoked delete from role \"builder\". Now: rename."), made);
            String file = Files.readString(toml);
            // The file must hold the new role's line, plus helper's defaults with * added at the
            // end. The last check looks at raw text where an entry ending in bulk is directly
            // followed by one starting with helper.
            assertTrue(file.contains("\"builder: rename\"") && file.contains("\"helper: open, teleport, ignore, *\"")
                    && file.contains("bulk\", \"helper"), file);
            // Deleting a role that a player still holds goes ahead and reports how many players
            // still have it. After that, the file holds no trace of builder.
            String deleted = game.run("/sablecleanup assign Dev builder", "/sablecleanup role delete builder", "tick");
            assertTrue(deleted.contains("Deleted role \"builder\". 1 player(s) still assigned"), deleted);
            assertFalse(Files.readString(toml).contains("builder"));
        }
        // A new harness shows that the rewritten file is what gets read back.
        try (HostHarness game = new HostHarness(world())) {
            String roles = game.run("/sablecleanup roles", "tick");
            assertTrue(roles.contains("helper: open, teleport, ignore, *") && !roles.contains("builder:"), roles);
        }
    }

    @Test
    void c6c7ListAndInfoShowOwnerSizeAndState() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            // Renaming lets later commands say "Raft", and setting the owner by command makes it
            // show as "(reported)". The bare command opens the screen, which is ticked and closed
            // before the listing.
            game.run("/sablecleanup rename " + b + " Raft", "/sablecleanup owner Raft Dev", "/sablecleanup guard Raft", "/sablecleanup", "tick 5", "close");
            String list = game.run("/sablecleanup list", "tick");
            assertTrue(list.contains("[chat] 2 sub-level(s):"), list);
            // The printed places match the floor of each box's centre. The oak box covers X 10 to
            // 12, centre 11, and Y 64 to 65, centre 64.5, printed as 64.
            assertTrue(list.contains(" " + b + "  Raft  by Dev (reported)  loaded  overworld 11, 64, 11"), list);
            assertTrue(row(list, a, "unnamed", "3, 65, 3"), list);
            // The search ignores case: "raft" finds Raft and leaves a out.
            String search = game.run("/sablecleanup list raft", "tick");
            assertTrue(search.contains("1 sub-level(s) matching \"raft\":") && !search.contains(a), search);
            // A four-character prefix is enough to pick b. The console asks about a, and its
            // answers carry the [console] tag.
            String info = game.run("/sablecleanup info " + b.substring(0, 4), "console /sablecleanup info " + a, "tick");
            // Sizes are block counts per axis: b is 2 x 1 x 2 and a is 3 x 2 x 3.
            assertTrue(info.contains("[chat] Raft  (" + b) && info.contains("[chat] Owner: Dev (reported)")
                    && info.contains("[chat] Size: 2 x 1 x 2") && info.contains("[chat] State: guarded"), info);
            assertTrue(info.contains("[console] Size: 3 x 2 x 3") && info.contains("[console] State: normal"), info);
            // Moved with nobody looking at the Builds screen: the server's periodic check keeps both current.
            String moved = game.run("move " + a + " 40 70 40", "tick 150", "/sablecleanup list", "/sablecleanup info " + a, "tick");
            assertTrue(row(moved, a, "unnamed", "40, 70, 40") && moved.contains("[chat] Where: minecraft:overworld 40, 70, 40, loaded"), moved);
        }
    }

    @Test
    void c8EachActionChangesTheWorld() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            String c = game.build("20 64 20 20 66 20", "cobblestone");
            // freeze pins a build where it is; the other one follows the move
            String frozen = game.run("/sablecleanup freeze " + a, "move " + a + " 40 80 40", "move " + b + " 60 80 60", "tick 5",
                    "/sablecleanup", "tick 3", "close", "/sablecleanup list", "tick");
            assertTrue(frozen.contains("Sub-level frozen.") && row(frozen, a, "unnamed", "3, 65, 3")
                    && row(frozen, b, "unnamed", "60, 80, 60"), frozen);
            // resetmomentum on b reports where b stopped, which is the 60, 80, 60 it was moved to.
            String flags = game.run("/sablecleanup boot " + b, "/sablecleanup ignore " + b, "/sablecleanup guard " + c,
                    "/sablecleanup resetmomentum " + b, "/sablecleanup info " + b, "/sablecleanup info " + c, "tick");
            assertTrue(flags.contains("Sub-level booted") && flags.contains("State: frozen, booted, ignored")
                    && flags.contains("Momentum reset, stopped at 60, 80, 60") && flags.contains("State: guarded"), flags);
            // disassemble puts the blocks back where the build now is
            String apart = game.run("/sablecleanup guard " + c, "/sablecleanup disassemble " + c, "tick 40");
            // c is the column at X 20, Z 20, covering Y 64 to 66. Its middle block, 20, 65, 20, is
            // the reported place, and 20, 66, 20 is checked to hold cobblestone again.
            assertTrue(apart.contains("Disassembled back into the world at 20, 65, 20."), apart);
            assertEquals(Blocks.COBBLESTONE, server().overworld().getBlockState(new BlockPos(20, 66, 20)).getBlock());
            // delete writes a backup first
            String deleted = game.run("/sablecleanup freeze " + a, "/sablecleanup delete " + a, "/sablecleanup list", "tick");
            // Only b is left: a was just deleted and c went back into the world.
            assertTrue(deleted.contains("Deleted unnamed (" + a + ") (backed up first).") && deleted.contains("1 sub-level(s):"), deleted);
            // There are two backups: one of a from the delete, and one of c written by the
            // disassemble above.
            awaitBackups(world(), 2);
            try (Stream<Path> files = Files.list(world().resolve("sablecleanup/backups"))) {
                List<String> names = files.map(p -> p.getFileName().toString()).toList();
                // Backup names end in _<name>_<id>.nbt, and the name here is unnamed.
                assertTrue(names.stream().anyMatch(n -> n.endsWith("_unnamed_" + a + ".nbt"))
                        && names.stream().anyMatch(n -> n.endsWith("_unnamed_" + c + ".nbt")), names.toString());
            }
        }
    }

    @Test
    void c9RenameNamesTheBuildForLaterCommands() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            game.build("10 64 10 11 64 11", "oak_planks");
            // The spaces around the new name are trimmed, and the quoted, lower-case "big boat"
            // still finds the build.
            String renamed = game.run("/sablecleanup rename " + a + "   Big Boat  ", "/sablecleanup info \"big boat\"", "tick");
            assertTrue(renamed.contains("[chat] Renamed to \"Big Boat\".") && renamed.contains("[chat] Big Boat  (" + a), renamed);
        }
    }

    @Test
    void c10RescueBringsAStrandedBuildBack() throws Exception {
        // boat's id is kept outside the first harness so the second session can name it.
        String boat;
        try (HostHarness game = new HostHarness(world())) {
            boat = game.build("2 64 2 4 65 4", "stone");
            game.build("10 64 10 11 64 11", "oak_planks");
            // flown out past the world border, then unloaded with nobody near it
            game.run("move " + boat + " 30000100 70 5", "tick", "unload");
        }
        try (HostHarness game = new HostHarness(world())) {
            // The rescue runs in a new session. Saving and ticking let the restored build settle
            // before it is listed.
            String rescued = game.run("/sablecleanup rescue " + boat + " restore", "tick 5", "save", "tick 40");
            assertTrue(rescued.contains("[chat] Restore: Restored"), rescued);
            String list = game.run("/sablecleanup list " + boat, "tick");
            // Only X 0 and Y 65 are fixed. Z may be anything, since row matches a prefix.
            assertTrue(row(list, boat, "unnamed", "0, 65, "), list);
        }
    }

    @Test
    void c11OwnerIsShownAndSet() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            // Alex is logged in so the console can name him. The first query shows a's owner as
            // recorded at assembly, whoever that is.
            String owner = game.run("login Alex", "as Dev", "/sablecleanup owner " + a, "console /sablecleanup owner " + b + " Alex",
                    "/sablecleanup owner " + b, "tick");
            // An owner set by command is shown with "(reported)".
            assertTrue(owner.contains("[chat] " + a + " is owned by ") && owner.contains("[console] " + b + " now belongs to Alex.")
                    && owner.contains("[chat] " + b + " is owned by Alex (reported)."), owner);
        }
    }

    @Test
    void c12CleanupFindsIdleBuildsAndDeletesThemAsABulkJob() throws Exception {
        String old, fresh;
        try (HostHarness game = new HostHarness(world())) {
            old = game.build("2 64 2 4 65 4", "stone");
            fresh = game.build("10 64 10 11 64 11", "oak_planks");
            // Only old is handed to Alex; fresh keeps the owner recorded at assembly.
            game.run("login Alex", "as Dev", "/sablecleanup owner " + old + " Alex", "tick 120"); // the movement check records both
            // Both builds were just made and moved, so neither has been idle for 30 days.
            assertTrue(game.run("/sablecleanup cleanup 30 preview", "tick").contains("Nothing abandoned"));
        }
        // This runs while no harness is open, so the next start reads the aged times.
        ageEverything(world(), "Alex");
        try (HostHarness game = new HostHarness(world())) {
            String preview = game.run("/sablecleanup cleanup 30 preview", "tick");
            // old counts as abandoned because it has been idle 40 days and Alex was last seen 40
            // days ago. fresh is just as idle, but Dev's last-seen time was left alone, so it
            // stays out. An unnamed build prints its id a second time where a name would go.
            assertTrue(preview.contains("1 abandoned in minecraft:overworld (idle, owner away 30+ days)")
                    && preview.contains(" " + old + "  " + old + " by Alex, idle 40 d, at 3, 65, 3") && !preview.contains(fresh), preview);
            // The bulk job reports progress on the action bar starting at 0/1, then prints its
            // totals in chat after the ticks.
            String done = game.run("/sablecleanup cleanup 30 delete", "tick 60", "/sablecleanup list", "tick");
            assertTrue(done.contains("[action bar] Bulk delete: 0/1") && done.contains("[chat] Bulk delete: 1 done, 0 skipped.")
                    && done.contains("1 sub-level(s):") && done.contains(fresh) && !done.contains(" " + old + "  unnamed"), done);
        }
    }

    /** Moves the saved times of a stopped world 40 days back: every build's last move and creation, and when {@code player} was last seen. */
    static void ageEverything(Path world, String player) throws Exception {
        // 40 days is 40 x 24 x 3600 x 1000 = 3,456,000,000 ms, which is past the int range, so 40L
        // keeps the product a long.
        long longAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        // Every movement record, keyed by build id, gets the same old lastMovedAt.
        editSaved(world, "sablecleanup_movement", d -> d.getCompound("records").getAllKeys()
                .forEach(id -> d.getCompound("records").getCompound(id).putLong("lastMovedAt", longAgo)));
        // Creation times are stored directly as longs under each build id.
        editSaved(world, "sablecleanup_lifetimes", d -> d.getCompound("created_at").getAllKeys()
                .forEach(id -> d.getCompound("created_at").putLong(id, longAgo)));
        // This is the name-based UUID Minecraft gives an offline-mode player from "OfflinePlayer:"
        // plus the name, so it matches the key of the player who logged in under that name.
        String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
        // Only this player's last-seen time moves back; every other player keeps theirs.
        editSaved(world, "sablecleanup_notices", d -> d.getCompound("last_seen").putLong(id, longAgo));
    }

    @Test
    void c13BackupsAreListedAndRestoredHereOrWhereTheyWere() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            // Both builds are deleted, a by id and b by its new name, and each leaves a backup.
            game.run("/sablecleanup rename " + b + " Raft", "/sablecleanup delete " + a, "/sablecleanup delete Raft", "tick");
            awaitBackups(world(), 2);
            String listed = game.run("/sablecleanup backups list", "/sablecleanup backups list raft", "tick");
            // The captured group is the backup file name, printed after "[chat]" and two spaces.
            Matcher raft = Pattern.compile("\\[chat\\]  (\\S+_Raft_" + b + "\\.nbt)").matcher(listed);
            Matcher boat = Pattern.compile("\\[chat\\]  (\\S+_unnamed_" + a + "\\.nbt)").matcher(listed);
            // The first listing holds both backups, and the filtered one finds only Raft's.
            assertTrue(listed.contains("2 backup(s), newest first:") && listed.contains("1 backup(s)") && raft.find() && boat.find(), listed);
            // "original" puts Raft back at its saved place; "here" puts a at the player's place.
            String restored = game.run("/sablecleanup backups restore " + raft.group(1) + " original",
                    "/sablecleanup backups restore " + boat.group(1) + " here", "tick 5", "/sablecleanup list", "tick");
            // The restored ids are only checked to be eight hex digits. Both builds are back, so
            // the list holds two.
            assertTrue(restored.matches("(?s).*Restored Raft \\(\\p{XDigit}{8}\\) at overworld 11 64 11 \\(where it was\\)\\..*")
                    && restored.matches("(?s).*Restored unnamed \\(\\p{XDigit}{8}\\) at overworld 0 65 5\\..*")
                    && restored.contains("2 sub-level(s):"), restored);
        }
    }
}
