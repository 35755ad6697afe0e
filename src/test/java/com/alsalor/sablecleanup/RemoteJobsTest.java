/*
 * Drives a scripted game host through text commands and checks its printed output for tagged lines
 * such as [hud], [screen], [chat], [console] and [error]. Each test starts a HostHarness on a
 * world inside its own temp directory, usually places the two builds from twoBuilds, hands itself
 * the remote by command and aims with look. It then raises the panel with raise and clicks buttons
 * with press, whose BUTTON coordinates only fit the raised panel. The helpers are static so
 * RemoteRulesTest can reuse them. r8 edits the shared client config file and puts back its old
 * text in a finally block.
 */
package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote's jobs R1, R3-R8, each typed from the start as a person would. */
class RemoteJobsTest {
    /** Where each button of the raised remote lands on the 427x240 GUI once it has come up. */
    static final Map<String, String> BUTTON = Map.ofEntries(Map.entry("power", "285 137"), Map.entry("freeze", "300 135"),
            Map.entry("guard", "315 133"), Map.entry("boot", "285 147"), Map.entry("goto", "300 145"),
            Map.entry("here", "314 144"), Map.entry("stop", "285 158"), Map.entry("copy", "300 156"),
            Map.entry("paste", "314 154"), Map.entry("schematic", "285 168"), Map.entry("disassemble", "299 166"),
            Map.entry("delete", "314 165"));

    /**
     * JUnit gives each test a fresh directory, so every "world" starts empty; r4 opens two
     * harnesses on the same path to stand for a restart.
     */
    @TempDir
    Path dir;

    /** A 3x2x3 stone block at 2..4 and a 4x2x1 plank wall at x 10..13, z -6; returns their short ids. */
    static String[] twoBuilds(HostHarness game) {
        // Each call takes two corner triples and a block name and returns the build's id; index 0
        // is the stone block and index 1 is the wall, which the tests aim at with look 3 64.5 3
        // and look 11 65 -5.5.
        return new String[] {game.build("2 64 2 4 65 4", "stone"), game.build("10 64 -6 13 65 -6", "oak_planks")};
    }

    /** Sneak + use raises the remote; real time passes while it comes up, as a person waits for it. */
    static String raise(HostHarness game) throws InterruptedException {
        // run takes several commands and returns their joined output, while send takes one; every
        // step's output is gathered here so callers can search all of it.
        StringBuilder out = new StringBuilder(game.run("sneak on", "use", "tick"));
        // Eight ticks 80 ms apart make about 640 ms of real time while the panel comes up.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(80);
            out.append(game.send("tick"));
        }
        // Sneak is let go only once the panel is up.
        return out.append(game.send("sneak off")).toString();
    }

    /**
     * Looks up the raised panel's coordinates for the button, clicks there and then runs three
     * ticks so the action's reply shows in the output.
     */
    static String press(HostHarness game, String button) {
        return game.run("click " + BUTTON.get(button), "tick 3");
    }

    @Test
    void r1AimingAtABuildShowsItsNameOwnerAndState() throws Exception {
        // Closing the harness at the end of the try block shuts the game down even when an
        // assertion fails.
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            // Only the stone build gets a name, an owner and the frozen state, so the wall aimed
            // at next must show none of them.
            game.run("/sablecleanup rename " + id[0] + " Stone hut", "/sablecleanup owner " + id[0] + " Dev",
                    "/sablecleanup freeze " + id[0], "/sablecleanup remote", "tick 2");
            // The point 3 64.5 3 lies inside the stone block's 2..4 range.
            String first = game.run("look 3 64.5 3", "tick 3");
            // The painted panel of the remote in hand says it too (name, owner, state lines).
            assertTrue(first.contains("[hud] Stone hut\n") && first.contains("[hud] by Dev\n") && first.contains("[hud] Frozen\n"), first);
            // This aims at the plank wall, which was never renamed, so the HUD falls back to its
            // default name.
            String second = game.run("look 11 65 -5.5", "tick 3");
            assertTrue(second.contains("[hud] Unnamed build\n") && !second.contains("Stone hut"), second);
            // Neither aim may print an error.
            assertFalse((first + second).contains("[error]"));
        }
    }

    @Test
    void r3AttackingAnAimedBuildTogglesItsFreezeAndIsRefusedWithoutThePermission() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            game.run("/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3");
            // Each attack toggles freeze on the aimed build, and the console query reads the state
            // back from the server.
            String frozen = game.run("attack", "tick 3", "console /sablecleanup info " + id[0]);
            assertTrue(frozen.contains("[hud] Sub-level frozen.") && frozen.contains("State: frozen"), frozen);
            String thawed = game.run("attack", "tick 3", "console /sablecleanup info " + id[0]);
            assertTrue(thawed.contains("State: normal"), thawed);

            // The viewer role holds only the open permission; Dev assigns it to the new player
            // Bob, and the rest of the steps run as Bob.
            game.run("/sablecleanup role create viewer", "/sablecleanup role viewer grant open", "login Bob",
                    "as Dev", "/sablecleanup assign Bob viewer", "as Bob", "/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3");
            String refused = game.run("attack", "tick 3", "console /sablecleanup info " + id[0]);
            // The refusal names the missing permission node, and the state stays normal from the
            // thaw above.
            assertTrue(refused.contains("[hud] You don't have permission to do that (sablecleanup.freeze).")
                    && refused.contains("State: normal"), refused);
        }
    }

    @Test
    void r4ACopyIsPastedTurnedAsTheBuildOfThePasterAndSurvivesARestart() throws Exception {
        // Both harnesses use this one path, so the copy made in the first must outlast its
        // shutdown.
        Path world = dir.resolve("world");
        try (HostHarness game = new HostHarness(world)) {
            String[] id = twoBuilds(game);
            // The wall is renamed so the copy's name can be seen in the replies.
            game.run("/sablecleanup rename " + id[1] + " Wall", "/sablecleanup remote", "tick 2", "look 11 65 -5.5", "tick 3");
            raise(game);
            String copied = press(game, "copy");
            assertTrue(copied.contains("[hud] Copied Wall."), copied);
        }
        try (HostHarness game = new HostHarness(world)) {
            // This looks into open air far along z, so nothing is under the crosshair.
            game.run("/sablecleanup remote", "tick 2", "look 0.5 65.62 30", "tick 3");
            raise(game);
            String pasting = press(game, "paste");
            assertTrue(pasting.contains("[hud] Pasting Wall\n"), pasting);
            // Nothing under the crosshair: the piece floats in front of the eye, here at 6.5 65.5 0.5 once turned.
            String pasted = game.run("look 20.5 65.62 0.5", "tick 2", "key remote_turn", "tick", "use", "tick 3",
                    "attack", "tick 2", "console /sablecleanup list");
            // Using places the piece, and the attack that follows ends pasting mode.
            assertTrue(pasted.contains("[hud] Pasted Wall at overworld") && pasted.contains("[hud] Done pasting."), pasted);
            // The listing wants an eight-hex-digit id, the copied name, Dev as owner since Dev
            // pasted it, the reported flag and the position 6, 65, 0.
            assertTrue(Pattern.compile("\\p{XDigit}{8}  Wall  by Dev \\(reported\\)  loaded  overworld 6, 65, 0").matcher(pasted).find(), pasted);
            // Turned a quarter, the 4-long wall runs along z, so a look past its end at z 2 meets it.
            String aim = game.run("look 0.5 65.62 30", "tick 3", "look 6.5 65.5 2", "tick 3");
            // Only a quarter-turned piece stands at z 2, so naming the wall there proves the turn
            // was kept.
            assertTrue(aim.contains("[hud] Wall\n"), aim);
        }
    }

    @Test
    void r5SneakUseRaisesThePanelAndPowerOpensTheBuildsScreenOnThatBuild() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            game.run("/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3");
            String raised = raise(game);
            assertTrue(raised.contains("[screen] opened RemoteHandScreen"), raised);
            // The click at the Power button with an extra argument is followed by a screen dump,
            // and the tooltip text it shows is checked.
            String hover = game.run("click " + BUTTON.get("power") + " 2", "screen");
            assertTrue(hover.contains(": Power\n") && hover.contains("Open the build list on this build."), hover);
            String power = press(game, "power");
            assertTrue(power.contains("[screen] opened SableListScreen"), power);
            String list = game.send("screen");
            // The list shows the stone build's id followed by a dash and its position 3, 65, 3,
            // the build the remote was aimed at.
            assertTrue(list.contains("ID:") && list.contains(id[0] + "-") && list.contains("Position  3, 65, 3"), list);
        }
    }

    @Test
    void r6TheHudShowsNameDetailAndHintsAndARemoteActionsReplyInsteadOfChat() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] id = twoBuilds(game);
            game.run("/sablecleanup rename " + id[0] + " Stone hut", "/sablecleanup owner " + id[0] + " Dev",
                    "/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3");
            // The reply to the attack must appear on the HUD and nowhere in chat.
            String froze = game.run("attack", "tick 3");
            assertTrue(froze.contains("[hud] Sub-level frozen.") && !froze.contains("[chat]"), froze);
            // The reply fades after a few seconds; by then the hint row has come up too.
            Thread.sleep(3600);
            // One tick after the wait repaints the HUD.
            String hud = game.send("tick");
            // Owner and state share one line, and the hint offers unfreeze because the build is
            // now frozen.
            assertTrue(hud.contains("[hud] Stone hut\n") && hud.contains("[hud] by Dev  Frozen\n")
                    && hud.contains("[hud] Left-click  unfreeze  Left Shift+Right-click  buttons\n"), hud);
            // Long after the last remote action, a system message stays in chat.
            String chat = game.run("/sablecleanup info " + id[0], "tick");
            // A plain command typed with no remote action just before must still answer in chat.
            assertTrue(chat.contains("[chat] State: frozen"), chat);
        }
    }

    @Test
    void r7TheHandFreeHandAndOverlaysRunEveryFrameWithThePlainRenderer() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            twoBuilds(game);
            // The steps below run through paste mode, holding the wall with use, scrolling and
            // letting go, so every hand and overlay path draws at least once.
            StringBuilder all = new StringBuilder(game.run("/sablecleanup remote", "tick 2", "look 3 64.5 3", "tick 3"));
            all.append(raise(game)).append(press(game, "copy")).append(press(game, "paste"));
            all.append(game.run("look 20.5 65.62 0.5", "tick 5", "attack", "tick 2", "look 11 65 -5.5", "tick 2", "use",
                    "tick 5", "scroll 2", "tick 5", "use", "tick 5"));
            String shown = all.toString();
            assertTrue(shown.contains("[hud] Pasting ") && shown.contains("[hud] Holding Unnamed build"), shown);
            // No step may print an error.
            assertFalse(shown.contains("[error]"), shown);
        }
    }

    @Test
    void r8RemotePoseOpensTheTunerWhenTheClientConfigSaysSoAndSavesAndResets() throws Exception {
        // Picks the registered client config that belongs to the sablecleanup mod.
        ModConfig client = ModConfig.configs(ModConfig.Type.CLIENT).stream()
                .filter(c -> c.getModId().equals("sablecleanup")).findFirst().orElseThrow();
        Path toml = client.getFullPath();
        // The file's first text is kept so the finally block can restore it.
        String before = Files.readString(toml);
        Path pose = FMLPaths.CONFIGDIR.get().resolve("sablecleanup-remote-pose.json");
        try {
            // The player turns the option on in the file; the loader notices the change.
            Files.writeString(toml, before.replace("poseTuner = false", "poseTuner = true"));
            // Reload makes the loader take in the edited file.
            client.reload();
            try (HostHarness game = new HostHarness(dir.resolve("world"))) {
                // Without the remote in the main hand, the command only answers in chat.
                String bare = game.run("/remotepose", "tick");
                assertTrue(bare.contains("[chat] Hold the Sable Remote in your main hand first."), bare);
                String opened = game.run("/sablecleanup remote", "tick 2", "/remotepose", "tick 2", "screen");
                assertTrue(opened.contains("[screen] opened RemotePoseScreen") && opened.contains("Tilt: "), opened);
                // Fixed screen points are clicked on the tuner: 50 168 saves, 136 168 copies and
                // 50 186 resets.
                String saved = game.run("click 50 168", "screen");
                assertTrue(saved.contains("Saved to config/sablecleanup-remote-pose.json") && Files.isRegularFile(pose), saved);
                // The saved file must hold an rsize entry with this value.
                assertTrue(Files.readString(pose).contains("\"rsize\": 0.72"), Files.readString(pose));
                String copied = game.run("click 136 168", "screen");
                assertTrue(copied.contains("Copied. Paste them into Blockbench."), copied);
                game.run("click 50 186", "tick");
                // Reset must remove the saved pose file.
                assertFalse(Files.exists(pose));
            }
        } finally {
            // The old text and a reload come back even after a failure, so later tests see the
            // option as it was.
            Files.writeString(toml, before);
            client.reload();
            Files.deleteIfExists(pose);
        }
    }
}
