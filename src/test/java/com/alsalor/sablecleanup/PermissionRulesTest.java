/*
 * Checks who may run which /sablecleanup job and how each job refuses. Commands are typed by
 * players with and without roles, by the console, and through asBlock at a chosen permission
 * level, and the printed text is then matched. Some tests edit the saved roles data or the world's
 * serverconfig files between two harness runs, to check per-player overrides and server settings.
 * Refusals for bad names, unknown roles, short id prefixes, build states, Create contraptions and
 * landing places are checked by their messages and by the world staying as it was.
 */
package com.alsalor.sablecleanup;

import static com.alsalor.sablecleanup.CommandJobsTest.editSaved;
import static com.alsalor.sablecleanup.CommandJobsTest.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** The permission rules (P1) and the refusals the command jobs rest on. */
class PermissionRulesTest {
    @TempDir
    Path dir;

    Path world() {
        return dir.resolve("world");
    }

    /** Runs a command as a non-player source (a command block, say) at the given permission level; returns its result. */
    private static int asBlock(int level, String command) {
        var server = server();
        // The source has no entity and sits at the origin of the overworld, so only the permission
        // level decides what it may run.
        CommandSourceStack source = new CommandSourceStack(server, Vec3.ZERO, server.overworld(), level, "Block",
                Component.literal("Block"), server, null);
        // The command's result is returned. A refused command gives 0; the listing with two builds
        // gives 2 here.
        return server.getCommands().performPrefixedCommand(source, command);
    }

    @Test
    void operatorsHaveAllRolesOnlyTheirGrantsOverridesWinAndOtherSourcesNeedLevelTwo() throws Exception {
        String a, b;
        try (HostHarness game = new HostHarness(world())) {
            a = game.build("2 64 2 4 65 4", "stone");
            b = game.build("10 64 10 11 64 11", "oak_planks");
            // Alex has no role yet, so nothing is listed.
            String none = game.run("login Alex", "/sablecleanup list", "tick");
            assertFalse(none.contains("sub-level(s)"), none);
            // As a helper Alex may list and ignore, but delete and backups list print nothing of
            // their own.
            String helper = game.run("as Dev", "/sablecleanup assign Alex helper", "as Alex", "/sablecleanup list",
                    "/sablecleanup ignore " + a, "/sablecleanup delete " + a, "/sablecleanup backups list", "tick");
            assertTrue(helper.contains("2 sub-level(s):") && helper.contains("marked as reviewed"), helper);
            assertFalse(helper.contains("Deleted") || helper.contains("backup(s)"), helper);
            // console (level 4) and level 2 pass; level 1 is refused
            assertTrue(game.send("console /sablecleanup list").contains("[console] 2 sub-level(s):"));
            assertEquals(2, asBlock(2, "/sablecleanup list"));
            assertEquals(0, asBlock(1, "/sablecleanup list"));
        }
        // These are the offline-mode UUIDs that key each player's assignment in the saved roles
        // data.
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        UUID dev = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        // Alex's entry gets delete granted and ignore denied through overrides, and a new entry
        // for Dev denies delete.
        editSaved(world(), "sablecleanup_roles", d -> {
            for (var t : d.getList("assignments", 10)) {
                // Each assignment entry is a compound, so the cast holds.
                CompoundTag e = (CompoundTag) t;
                if (!e.getUUID("id").equals(alex)) continue;
                e.getCompound("overrides").putBoolean("delete", true);
                e.getCompound("overrides").putBoolean("ignore", false);
                CompoundTag op = new CompoundTag();
                op.putUUID("id", dev);
                op.putString("role", "");
                op.putString("name", "Dev");
                CompoundTag deny = new CompoundTag();
                deny.putBoolean("delete", false);
                op.put("overrides", deny);
                d.getList("assignments", 10).add(op);
                // Returning ends the scan at Alex's entry, before the loop reaches the Dev entry
                // added to the same list.
                return;
            }
        });
        try (HostHarness game = new HostHarness(world())) {
            // Alex's ignore is now refused and his delete goes through.
            String overridden = game.run("login Alex", "/sablecleanup ignore " + b, "/sablecleanup delete " + a, "tick");
            assertTrue(overridden.contains("Deleted unnamed (" + a + ")"), overridden);
            assertFalse(overridden.contains("reviewed"), overridden);
            // Dev still deletes despite the denial: for an operator, an override counts only when
            // it grants.
            String op = game.run("as Dev", "/sablecleanup delete " + b, "tick");
            assertTrue(op.contains("Deleted unnamed (" + b + ")"), op);
        }
    }

    @Test
    void eachVerbAsksForItsOwnPermission() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            // A helper may view an owner but not set one, rescue a build, or list backups.
            String helper = game.run("login Alex", "as Dev", "/sablecleanup assign Alex helper", "as Alex", "/sablecleanup owner " + a,
                    "/sablecleanup owner " + a + " Alex", "/sablecleanup rescue " + a, "/sablecleanup backups list", "tick");
            assertTrue(helper.contains(a + " is owned by ") && !helper.contains("now belongs") && !helper.contains("Restore:")
                    && !helper.contains("backup(s)"), helper);
            String moderator = game.run("as Dev", "/sablecleanup assign Alex moderator", "as Alex", "/sablecleanup cleanup 30 preview",
                    "as Dev", "/sablecleanup role moderator grant delete", "as Alex", "/sablecleanup cleanup 30 preview",
                    "/sablecleanup cleanup 30 disassemble", "/sablecleanup cleanup 30 delete", "tick");
            // split yields one more piece than there are matches, since the text does not end with
            // the phrase. So exactly two of the four cleanup runs got as far as searching.
            assertEquals(2, moderator.split("Nothing abandoned").length - 1, moderator);
        }
    }

    @Test
    void cleanupPicksIdleUnguardedBuildsWhoseOwnerIsAwayAndJudgesGuessedOwnersByAgeWhenTold() throws Exception {
        String guarded, mine, alexs, guessed;
        try (HostHarness game = new HostHarness(world())) {
            guarded = game.build("2 64 2 4 65 4", "stone");
            mine = game.build("10 64 10 11 64 11", "oak_planks");
            alexs = game.build("20 64 20 21 64 21", "oak_planks");
            guessed = game.build("30 64 30 31 64 31", "oak_planks"); // Dev assembled it: a guessed owner
            // One build is guarded, mine is given to Dev and alexs to Alex, and guessed keeps the
            // owner recorded at assembly.
            game.run("login Alex", "as Dev", "/sablecleanup guard " + guarded, "/sablecleanup owner " + mine + " Dev",
                    "/sablecleanup owner " + alexs + " Alex", "tick 120");
        }
        CommandJobsTest.ageEverything(world(), "Alex");
        try (HostHarness game = new HostHarness(world())) {
            String preview = game.run("/sablecleanup cleanup 30 preview", "tick");
            // guarded is safeguarded, and Dev's last-seen time was not aged, which keeps mine out.
            // guessed also stays out while guessed owners are trusted.
            assertTrue(preview.contains("1 abandoned in minecraft:overworld") && preview.contains(" " + alexs + "  " + alexs + " by Alex, idle 40 d"), preview);
        }
        Path rules = world().resolve("serverconfig/sablecleanup-server.toml");
        // The setting is changed on disk, so it takes effect when the next harness starts.
        Files.writeString(rules, Files.readString(rules).replace("trustGuessedOwners = true", "trustGuessedOwners = false"));
        try (HostHarness game = new HostHarness(world())) {
            String preview = game.run("/sablecleanup cleanup 30 preview", "tick");
            // With guessed owners not trusted, guessed shows its owner as unknown and is judged by
            // its 40 idle days alone.
            assertTrue(preview.contains("2 abandoned in minecraft:overworld") && preview.contains(" " + guessed + "  " + guessed + " by unknown, idle 40 d"), preview);
            assertFalse(preview.contains(guarded) || preview.contains(mine), preview);
        }
    }

    @Test
    void badNamesUnknownRolesAndPermissionsAndShortPrefixesAreRefused() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            String roles = game.run("/sablecleanup assign Dev bogus", "/sablecleanup role create none", "/sablecleanup role create bad.name",
                    "/sablecleanup role create HELPER", "/sablecleanup role helper grant flying", "/sablecleanup role ghost grant open",
                    "/sablecleanup role delete ghost", "/sablecleanup role helper grant open", "/sablecleanup role helper revoke rules", "tick");
            for (String refusal : new String[] {"Unknown role \"bogus\". Roles: admin, moderator, helper (or none).",
                    "Role names use letters, digits, _ and - (and can't be \"none\").", "Role \"helper\" already exists.",
                    "Unknown permission \"flying\".", "No role \"ghost\". Create it with", "No role \"ghost\".",
                    "Role \"helper\" already had open.", "Role \"helper\" didn't have rules."}) {
                assertTrue(roles.contains(refusal), refusal + "\n" + roles);
            }
            // "none" and "bad.name" both break the naming rule, so its message appears exactly
            // twice.
            assertEquals(2, roles.split("Role names use").length - 1, roles);
            // None of the refused commands changed the roles file, so helper keeps its defaults.
            assertTrue(Files.readString(world().resolve("serverconfig/sablecleanup-roles.toml")).contains("\"helper: open, teleport, ignore\""));
            String ids = game.run("/sablecleanup info " + a.substring(0, 3), "/sablecleanup info " + a.substring(0, 4),
                    "/sablecleanup rename " + a + " Twin", "/sablecleanup rename " + b + " twin", "/sablecleanup freeze Twin", "tick");
            // A three-character prefix is refused, while four characters pick a.
            assertTrue(ids.contains("No sub-level matches \"" + a.substring(0, 3) + "\"") && ids.contains("[chat] unnamed  (" + a), ids);
            // Names are compared without case, so "Twin" matches both builds, and freeze refuses
            // instead of picking one.
            assertTrue(ids.contains("\"Twin\" matches 2 sub-levels: ") && !ids.contains("frozen"), ids);
        }
    }

    @Test
    void bootedAndSafeguardedBuildsRefuseWhatTheyProtect() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            String a = game.build("2 64 2 4 65 4", "stone");
            String b = game.build("10 64 10 11 64 11", "oak_planks");
            // A booted build refuses delete and disassemble, and refuses a freeze change until it
            // is un-booted.
            String booted = game.run("/sablecleanup boot " + a, "/sablecleanup delete " + a, "/sablecleanup disassemble " + a,
                    "/sablecleanup freeze " + a, "tick");
            assertTrue(booted.contains("Can't delete: this sub-level is booted") && booted.contains("Can't disassemble: this sub-level is booted")
                    && booted.contains("This sub-level is booted - un-boot it to change its freeze state."), booted);
            // A safeguarded build refuses delete and disassemble but can still be ignored, and
            // both builds remain listed.
            String guarded = game.run("/sablecleanup guard " + b, "/sablecleanup delete " + b, "/sablecleanup disassemble " + b,
                    "/sablecleanup ignore " + b, "/sablecleanup list", "tick");
            assertTrue(guarded.contains("Can't delete: this sub-level is safeguarded") && guarded.contains("Can't disassemble: this sub-level is safeguarded")
                    && guarded.contains("marked as reviewed") && guarded.contains("2 sub-level(s):"), guarded);
        }
    }

    @Test
    void aCreateContraptionInsideRefusesDeleteAndDisassemble() throws Exception {
        try (HostHarness game = new HostHarness(world())) {
            // The box 2..4 at Y 64, Z 2 holds three blocks in a row.
            String a = game.build("2 64 2 4 64 2", "stone");
            var plot = ServerJobsTest.sub(a).getPlot().getBoundingBox();
            // The contraption is summoned one block along X from the plot's minimum corner, so it
            // sits inside the plot.
            game.run("/summon create:stationary_contraption " + (plot.minX() + 1) + " " + plot.minY() + " " + plot.minZ(), "tick");
            // Adding force does not get past a contraption inside the build.
            String refused = game.run("/sablecleanup delete " + a, "/sablecleanup disassemble " + a + " force", "/sablecleanup list", "tick");
            assertTrue(refused.contains("Can't delete: 1 active Create contraption(s) (e.g. a spinning propeller bearing or windmill) are inside")
                    && refused.contains("Can't disassemble: 1 active Create contraption(s)") && refused.contains("1 sub-level(s):"), refused);
        }
    }

    @Test
    void disassembleWarnsWhenSlowAndRefusesOutsideTheWorldOrOccupiedUnlessForced() throws Exception {
        String a;
        try (HostHarness game = new HostHarness(world())) {
            // X -20..-1 is 20 blocks, Y 70..82 is 13 and Z is 20, so 20 x 13 x 20 = 5,200 blocks.
            String big = game.build("-20 70 -20 -1 82 -1", "stone");
            String warned = game.run("console /sablecleanup disassemble " + big, "tick");
            assertTrue(warned.contains("[console] 5,200 blocks: this pauses the server. Add force to go ahead."), warned);
            a = game.build("2 64 2 4 65 4", "stone");
            // Raised to Y 400, the build's blocks would land above the build limit, and force does
            // not lift that refusal.
            String high = game.run("move " + a + " 3 400 3", "/sablecleanup disassemble " + a + " force", "tick");
            assertTrue(high.contains("Can't disassemble: blocks would land at ") && high.contains("above this world's build limit (Y "), high);
            // Moved back so the next run finds the build over its old place.
            game.send("move " + a + " 3 65 3");
        }
        Path rules = world().resolve("serverconfig/sablecleanup-server.toml");
        Files.writeString(rules, Files.readString(rules).replace("protectDisassembleDestination = false", "protectDisassembleDestination = true"));
        try (HostHarness game = new HostHarness(world())) {
            // Dirt is set at 3, 64, 3, a spot a's blocks would land on, so with the new setting
            // the disassemble is refused.
            String occupied = game.run("tick 3", "/setblock 3 64 3 dirt", "/sablecleanup disassemble " + a, "tick");
            assertTrue(occupied.contains("Can't disassemble: 3, 64, 3 in the world is already occupied."), occupied);
            // force overrides the occupied check, and the next line shows stone has replaced the
            // dirt.
            String forced = game.run("/sablecleanup disassemble " + a + " force", "tick 40");
            assertTrue(forced.contains("Disassembled back into the world"), forced);
            assertEquals(Blocks.STONE, server().overworld().getBlockState(new BlockPos(3, 64, 3)).getBlock());
        }
    }
}
