/*
 * Checks the rules behind the remote's panel with the helpers from RemoteJobsTest: the same
 * harness, aiming with look, raise to bring up the panel and press to click a button. Most tests
 * add the output of each press to a console query (/sablecleanup info or list) and assert on the
 * whole, so the outcome is read back from the server rather than taken from the panel. Destructive
 * buttons are pressed twice to show that the first press only arms them. One test writes a server
 * config into the world folder before the harness starts, to lower the copy volume limit.
 */
package com.alsalor.sablecleanup;

import static com.alsalor.sablecleanup.RemoteJobsTest.press;
import static com.alsalor.sablecleanup.RemoteJobsTest.raise;
import static com.alsalor.sablecleanup.RemoteJobsTest.twoBuilds;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind the remote's jobs: the panel's buttons and permissions, paste placement and range, copy limits. */
class RemoteRulesTest {
    /**
     * JUnit makes a new directory for each test, so every world starts fresh.
     */
    @TempDir
    Path dir;

    @Test
    void panelButtonsActOnTheAimedBuildAndDestructiveOnesWantASecondPress() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            game.run("/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3");
            raise(game);
            // The first Freeze press freezes the stone build and the second thaws it.
            String frozen = press(game, "freeze") + game.send("console /sablecleanup info " + id[0]);
            String thawed = press(game, "freeze") + game.send("console /sablecleanup info " + id[0]);
            assertTrue(frozen.contains("State: frozen") && thawed.contains("State: normal"), frozen + thawed);
            // Twenty ticks pass before the guard state is read back.
            String guarded = press(game, "guard") + game.run("tick 20", "console /sablecleanup info " + id[0]);
            assertTrue(guarded.contains("State: guarded"), guarded);
            // A guarded build can't be deleted: the button stays off, however often it is pressed.
            String kept = press(game, "delete") + press(game, "delete") + game.send("console /sablecleanup list");
            // Two sub-levels still listed means neither press removed a build.
            assertTrue(kept.contains("2 sub-level(s)"), kept);

            String unguarded = press(game, "guard") + game.run("tick 20", "console /sablecleanup info " + id[0]);
            assertTrue(unguarded.contains("State: normal"), unguarded);
            // Once unguarded, the first Delete press only arms the button, and the hover dump
            // shows its question.
            String armed = press(game, "delete") + game.run("click " + RemoteJobsTest.BUTTON.get("delete") + " 2", "screen");
            assertTrue(armed.contains(": Sure?"), armed);
            // The second press deletes, closes the screen and reports a backup, leaving one
            // sub-level.
            String deleted = press(game, "delete") + game.send("console /sablecleanup list");
            assertTrue(deleted.contains("[screen] closed") && deleted.contains("[hud] Deleted unnamed (" + id[0] + ") (backed up first).")
                    && deleted.contains("1 sub-level(s)"), deleted);

            // The screen closed after the delete, so the panel is raised again while aiming at the
            // wall.
            game.run("look 11 65 -5.5", "tick 3");
            raise(game);
            // One Disassemble press leaves the wall in place.
            String once = press(game, "disassemble") + game.send("console /sablecleanup list");
            assertTrue(once.contains("1 sub-level(s)"), once);
            // After the second press, setblock at a former wall position reports a change, which
            // it only does when a block is there, so the wall's blocks went back into the world.
            String twice = press(game, "disassemble") + game.run("tick 5", "console /sablecleanup list", "/setblock 11 65 -6 air");
            assertTrue(twice.contains("[screen] closed") && twice.contains("0 sub-level(s)")
                    && twice.contains("Changed the block at 11, 65, -6"), twice);
        }
    }

    @Test
    void aHugeDisassembleIsWarnedAboutAndGoesAheadOnTheNextPress() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // The filled and assembled cube is 20 x 13 x 20, or 5200 blocks, and is aimed at on
            // its z 10 face.
            game.run("/fill 0 64 10 19 76 29 stone", "assemble 0 64 10 19 76 29", "/sablecleanup remote", "tick 2",
                    "look 10 70 10", "tick 3");
            raise(game);
            // Two presses ask the server, which answers with the size warning and re-arms the button.
            String warned = press(game, "disassemble") + press(game, "disassemble")
                    + game.run("click " + RemoteJobsTest.BUTTON.get("disassemble") + " 2", "screen", "console /sablecleanup list");
            // After two presses the build is still there and the button asks again.
            assertTrue(warned.contains(": Sure?") && warned.contains("1 sub-level(s)"), warned);
            // The third press goes ahead despite the size.
            String forced = press(game, "disassemble") + game.run("tick 5", "console /sablecleanup list");
            assertTrue(forced.contains("[screen] closed") && forced.contains("0 sub-level(s)"), forced);
        }
    }

    @Test
    void stopSchematicGoToAndHereActOnTheAimedBuild() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            game.run("/sablecleanup remote", "tick 2", "look 11 65 -5.5", "tick 3");
            raise(game);
            // Stop and Schematic both act on the wall and answer on the HUD.
            String kept = press(game, "stop") + press(game, "schematic") + game.run("tick 5");
            assertTrue(kept.contains("[hud] Momentum reset") && kept.contains("[hud] Saved flat schematic"), kept);
            // Go to lands the player by the wall; Here then brings the stone block in front of them there.
            String moved = press(game, "goto") + game.run("look 3 64.5 3", "tick 3") + raise(game) + press(game, "here")
                    + game.send("console /sablecleanup list");
            // The stone build's line in the listing must end at its new place, 6, 65, -2.
            assertTrue(moved.lines().anyMatch(l -> l.startsWith("[console]  " + id[0]) && l.endsWith("loaded  overworld 6, 65, -2")), moved);
        }
    }

    @Test
    void panelButtonsFollowThePlayersPermissionsAndTheBuildsState() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            // The stone build is booted by command before the remote is used.
            game.run("/sablecleanup boot " + id[0], "/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3");
            raise(game);
            // Booted: no freeze and no moving it here, while boot itself still works.
            String booted = press(game, "freeze") + press(game, "here") + game.send("console /sablecleanup info " + id[0]);
            // The position stays 3, 65, 3, so Here did not move the booted build.
            assertTrue(booted.contains("State: frozen, booted") && booted.contains("Where: minecraft:overworld 3, 65, 3"), booted);
            // Nothing copied yet: Paste stays off.
            assertFalse(press(game, "paste").contains("Pasting"));
            // Boot toggles, so pressing it clears the booted state.
            String unbooted = press(game, "boot") + game.send("console /sablecleanup info " + id[0]);
            assertTrue(unbooted.contains("State: normal"), unbooted);

            // The panel is closed, then Bob gets the view-only role; twenty-five ticks let the
            // remote settle before the raise.
            game.run("close", "/sablecleanup role create viewer", "/sablecleanup role viewer grant open", "login Bob", "as Dev",
                    "/sablecleanup assign Bob viewer", "as Bob", "/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 25");
            raise(game);
            // Only viewing: the server's answer turns Freeze off, so nothing is even asked of it.
            String viewer = press(game, "freeze") + press(game, "copy") + game.send("console /sablecleanup info " + id[0]);
            // No permission message and no copy reply means neither press reached the server.
            assertTrue(viewer.contains("State: normal") && !viewer.contains("permission") && !viewer.contains("Copied"), viewer);
            // The open permission alone still lets Power open the list.
            assertTrue(press(game, "power").contains("[screen] opened SableListScreen"));
        }
    }

    @Test
    void aPasteRestsOnTheAimedFaceSnappedToHalfBlocks() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            // This adds a stone floor at y 63 from x 6 to 16 and a pillar wall at x 16 from y 64
            // to 67 for the paste to rest on.
            game.run("/fill 6 63 -3 16 63 4 stone", "/fill 16 64 -3 16 67 4 stone", "/sablecleanup rename " + id[1] + " Wall",
                    "/sablecleanup remote", "tick 2", "look 11 65 -5.5", "tick 3");
            raise(game);
            // The wall is copied and paste mode starts.
            press(game, "copy");
            press(game, "paste");
            // On top of the floor: lifted by half its height (2 tall), centred on the hit point.
            String top = game.run("look 8.3 64 0.7", "tick 2", "use", "tick 3");
            // The 2-tall wall hit at y 64 is lifted by 1, giving y 65.
            assertTrue(top.contains("[hud] Pasted Wall at overworld 8 65 0."), top);
            // Against the side of the pillar: pushed out by half its length, resting on the hit block's level.
            String side = game.run("tick 40", "look 16 66.3 3.3", "tick 2", "use", "tick 3");
            // The hit is on the pillar's face at x 16, and half the 4-long wall is 2, so x becomes
            // 14.
            assertTrue(side.contains("[hud] Pasted Wall at overworld 14 67 3."), side);
            // Against the stone build: the hit comes back in the build's own coordinates and is turned into the world's.
            String build = game.run("tick 40", "look 2 65.3 3.3", "tick 2", "use", "tick 3");
            // The stone build's face is at x 2, and pushing out by 2 gives x 0.
            assertTrue(build.contains("[hud] Pasted Wall at overworld 0 66 3."), build);
        }
    }

    @Test
    void aPasteTooFarAwayIsRefusedBeforeItIsSent() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // This makes a 20-tall one-block column at 20, 10 into a build and sets a lone stone
            // block at 90 64 0 as the far target.
            game.run("/fill 20 64 10 20 83 10 stone", "assemble 20 64 10 20 83 10", "/setblock 90 64 0 stone",
                    "/sablecleanup remote", "tick 2", "look 20.5 70 10.5", "tick 3");
            raise(game);
            press(game, "copy");
            press(game, "paste");
            // The top of a block 90 away is within reach, but the 20-tall copy standing on it is not.
            String far = game.run("look 90.4 65 0.5", "tick 2", "use", "tick 3", "console /sablecleanup list");
            // Still one sub-level means the paste was refused on the client.
            assertTrue(far.contains("[hud] Too far away to paste. Look closer.")
                    && far.contains("1 sub-level(s)"), far);
        }
    }

    @Test
    void aBuildOverTheCopyVolumeIsNotCopied() throws Exception {
        Path world = dir.resolve("world");
        // The limits file must exist before the harness starts so the server reads it.
        Files.createDirectories(world.resolve("serverconfig"));
        // The copy volume limit is set to 1000 blocks.
        Files.writeString(world.resolve("serverconfig/sablecleanup-limits.toml"), "[remote]\nremoteMaxCopyVolume = 1000\n");
        try (HostHarness game = new HostHarness(world)) {
            // This build is 11 x 10 x 10, or 1100 blocks, just over the limit.
            game.run("/fill 2 64 2 12 73 11 stone", "assemble 2 64 2 12 73 11", "/sablecleanup remote", "tick 2",
                    "look 7 68 2", "tick 3");
            raise(game);
            String big = press(game, "copy") + press(game, "paste") + game.run("close", "tick");
            // The refusal quotes the size, and paste mode never starts.
            assertTrue(big.contains("[hud] That build is too big to copy (11 x 10 x 10).") && !big.contains("Pasting"), big);
        }
    }
}
