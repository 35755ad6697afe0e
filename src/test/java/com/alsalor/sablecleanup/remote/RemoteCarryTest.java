package com.alsalor.sablecleanup.remote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsalor.sablecleanup.HostHarness;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** R2: grab, carry and drop a build with the remote, typed as a player would. */
class RemoteCarryTest {
    @TempDir
    Path dir;

    /** A 3x2x3 stone build in front of the player at 0.5 64 0.5; returns its short id. */
    private static String build(HostHarness game) {
        // Corners 2 64 5 and 4 65 7 span x 2 to 4, y 64 to 65 and z 5 to 7. The refusal test
        // expects an untouched build to list at x 3.
        return game.build("2 64 5 4 65 7", "stone");
    }

    /** Where the list says the build is (asked from the console: a player's reply may land on the remote's status line). */
    private static int[] position(HostHarness game, String id) {
        String listed = game.run("console /sablecleanup list");
        // The id goes into the pattern unescaped. Groups 1 to 3 take the listed x, y and z, any of
        // which may be negative.
        Matcher at = Pattern.compile(id + "  .*overworld (-?\\d+), (-?\\d+), (-?\\d+)").matcher(listed);
        assertTrue(at.find(), listed);
        return new int[] {Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3))};
    }

    private static String grab(HostHarness game) {
        // The point 3 64.5 6 lies inside the build's x and z span, so the use lands on one of its
        // blocks. The ticks on either side let the look and the reply go through.
        return game.run("look 3 64.5 6", "tick 3", "use", "tick 3");
    }

    @Test
    void grabScrollCarryElsewhereDropThenDropFrozen() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = build(game);
            assertTrue(game.run("/sablecleanup remote", "tick").contains("Here's your remote"));
            String grabbed = grab(game);
            assertTrue(grabbed.contains("[hud] Holding Unnamed build"), grabbed);
            // Grabbed about 5.6 blocks out; five notches take it 5 blocks farther. Turned to the
            // west, the held build follows the look at that distance.
            game.run("scroll 5", "tick 2", "look -20 65.6 0.5", "tick 5", "use", "tick 3");
            int[] dropped = position(game, id);
            // The player stands at x 0.5 and the build is held about 10.6 blocks out to the west,
            // which puts it near x -10.1. The range -8 to -12 allows for where the hit landed, and
            // z stays near 0.5.
            assertTrue(dropped[0] <= -8 && dropped[0] >= -12 && Math.abs(dropped[2]) <= 2, "dropped at " + dropped[0] + "," + dropped[2]);
            // Ticks later it is still there: nothing holds it any more.
            game.run("look 0 65.6 20", "tick 10");
            int[] later = position(game, id);
            assertTrue(later[0] == dropped[0] && later[2] == dropped[2]);

            // This looks back at the dropped x to grab the build again. An attack while holding is
            // the frozen drop.
            String frozen = game.run("look " + dropped[0] + " 65.6 0.5", "tick 3", "use", "tick 3", "attack", "tick 3");
            assertTrue(frozen.contains("[hud] Sub-level frozen."), frozen);
            assertTrue(game.run("console /sablecleanup info " + id).contains("State: frozen"));
            assertFalse((grabbed + frozen).contains("[error]"));
        }
    }

    @Test
    void aGrabHoldsTheBlockThatWasHitOnAFarFaceToo() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            game.build("-6 64 2 -4 65 4", "stone");
            game.run("/sablecleanup remote", "tick");
            // The east face of the block at -4 64 3: its centre is 5.1 away, the air beside it 4.4.
            String grabbed = game.run("look -3 64.5 3.5", "tick 3", "use", "tick 3");
            // A status line left by an earlier world covers the distance for a few real seconds.
            for (int i = 0; i < 80 && !grabbed.contains("[hud] 5 blocks away"); i++) {
                Thread.sleep(50);
                grabbed += game.send("tick");
            }
            // The reply must say 5 and not 4: the distance is measured to the hit block's centre,
            // not to the air cell in front of that face.
            assertTrue(grabbed.contains("[hud] 5 blocks away") && !grabbed.contains("[hud] 4 blocks away"), grabbed);
        }
    }

    @Test
    void holdingTheTurnKeyTurnsTheCarriedBuildWithTheMouse() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = build(game);
            game.run("/sablecleanup remote", "tick");
            assertTrue(grab(game).contains("[hud] Holding Unnamed build"));
            // The key held over two frames and the mouse moved a quarter turn between them, level.
            game.run("key remote_turn", "tick", "key remote_turn", "look 6 64.5 -2", "tick 2", "use", "tick 3");
            // The short id is matched as a prefix of the sub-level's UUID. orElseThrow fails the
            // test if no sub-level matches.
            SubLevel build = SubLevelContainer.getContainer(ServerLifecycleHooks.getCurrentServer().overworld()).getAllSubLevels().stream()
                    .filter(s -> s.getUniqueId().toString().startsWith(id)).findFirst().orElseThrow();
            Vector3d east = build.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
            // A quarter turn sends +x to +z. The 0.05 tolerance allows for float drift.
            assertTrue(east.distance(0, 0, 1) < 0.05, "what faced east now faces " + east);
            // The camera stayed still, so the build turned about the grabbed block (2 64 5) where the player looked.
            int[] at = position(game, id);
            assertTrue(at[0] == 1 && at[2] == 6, "dropped at " + at[0] + "," + at[2]);
        }
    }

    @Test
    void refusedGrabsShowTheirReasonAndLeaveTheBuild() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = build(game);
            // viewer gets open but not move, so Bob can hold the remote yet cannot grab with it.
            game.run("/sablecleanup role create viewer", "/sablecleanup role viewer grant open",
                    "login Bob", "as Dev", "/sablecleanup assign Bob viewer", "as Bob", "/sablecleanup remote", "tick");
            String bob = grab(game);
            assertTrue(bob.contains("[hud] You don't have permission to move builds (sablecleanup.move)."), bob);

            game.run("as Dev", "/sablecleanup boot " + id, "/sablecleanup remote", "tick");
            String booted = grab(game);
            assertTrue(booted.contains("[hud] That build is booted. Un-boot it first."), booted);
            // A frozen build is pinned by its lock, which would fight the carry.
            game.run("/sablecleanup boot " + id, "/sablecleanup freeze " + id, "tick 2");
            assertTrue(grab(game).contains("[hud] That build is frozen. Unfreeze it first."));
            // The build is still at x 3 after three refused grabs, so none of them moved it.
            assertTrue(position(game, id)[0] == 3);
        }
    }

    @Test
    void oneCarrierPerBuildAndCarriesEndOnTheServersSay() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = build(game);
            // mover gets open and move but not freeze.
            game.run("/sablecleanup role create mover", "/sablecleanup role mover grant open",
                    "/sablecleanup role mover grant move", "login Bob", "as Dev",
                    "/sablecleanup assign Bob mover", "as Bob", "/sablecleanup remote", "tick");
            assertTrue(grab(game).contains("[hud] Holding Unnamed build"));
            // Without the freeze permission a frozen drop still lets go, and says why it isn't frozen.
            String drop = game.run("attack", "tick 3");
            assertTrue(drop.contains("[hud] Dropped. You don't have permission to freeze builds (sablecleanup.freeze)."), drop);
            assertTrue(game.run("console /sablecleanup info " + id).contains("State: normal"));

            // Bob holds it again (his carry stays on the server while another player types).
            game.run("as Bob", "tick");
            assertTrue(grab(game).contains("[hud] Holding Unnamed build"));
            game.run("as Dev", "tick", "/sablecleanup remote", "tick");
            // Dev's grab is refused because Bob's carry is still held on the server.
            assertTrue(grab(game).contains("[hud] Someone else is carrying that build."));

            // Booted under the carrier's hands: the server ends the carry and tells him.
            game.run("as Bob", "tick");
            assertTrue(grab(game).contains("[hud] Holding Unnamed build"));
            // The boot comes from the console, not from the carrier, while Bob is holding the
            // build.
            String ended = game.run("console /sablecleanup boot " + id, "tick 3");
            assertTrue(ended.contains("[hud] The build was booted."), ended);
        }
    }
}
