/*
 * Drives the Builds list as a player would, through a HostHarness, and reuses BuildsScreenTest's
 * helpers to seed the named builds, open the screen, read row titles and click rows. Each test
 * runs in a fresh world under its own temporary folder, and try-with-resources closes the game
 * when the test ends. The checks cover search by name or by @owner, select-by matching on block
 * count or identical shape, which builds bulk ticking leaves out, how a two-click delete is
 * disarmed, and clearing a name by renaming it to empty text.
 */
package com.alsalor.sablecleanup;

import static com.alsalor.sablecleanup.BuildsScreenTest.builds;
import static com.alsalor.sablecleanup.BuildsScreenTest.clickRow;
import static com.alsalor.sablecleanup.BuildsScreenTest.erase;
import static com.alsalor.sablecleanup.BuildsScreenTest.open;
import static com.alsalor.sablecleanup.BuildsScreenTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Builds list's rules: search, select-by tolerance, what bulk ticking skips, two-click arming. */
class BuildsRulesTest {
    /**
     * JUnit gives each test method its own new folder, so every world starts with no builds.
     */
    @TempDir
    Path dir;

    @Test
    void searchMatchesNamesOrOwnersAndKeepsAGroupTogether() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            // The torso becomes the root of the group row "Ragdoll: player" and the head its
            // member, as the first assertion shows.
            game.build("10 64 -10 10 64 -10", "ragdolls:player_part[part=torso]");
            game.build("12 64 -10 12 64 -10", "ragdolls:player_part[part=head]");
            open(game);
            // "HEAD" in capitals still finds the member "Head", so the search ignores case.
            game.run("click searchsublevel", "type HEAD");
            assertEquals(List.of("Ragdoll: player", "Head"), rows(game.send("screen")), "a matching member brings its root");
            // Four backspaces remove "HEAD" and empty the search box before the owner search.
            erase(game, 4);
            // Cart and Tower keep Dev as owner, while builds() hands Buoy to Alice, so only those
            // two match.
            game.send("type @dev");
            assertEquals(List.of("Cart", "Tower"), rows(game.send("screen")), "@ matches the owner, never the name");
            // Erasing three characters of "@dev" leaves a lone "@".
            erase(game, 3);
            // The four rows are Cart, the collapsed ragdoll group, Buoy and Tower.
            assertEquals(4, rows(game.send("screen")).size(), "a bare @ filters nothing");
            game.send("type zzz");
            assertEquals(List.of(), rows(game.send("screen")));
        }
    }

    @Test
    void selectByMatchesWithinAFifthAndBulkTicksSkipGuardedAndGroupedBuilds() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // Block counts: Ref is 10 along x, Twin 10 along z, Eight 8, Seven 7 and Guarded 10.
            // Map.of has no order, but each id is looked up by name.
            Map<String, String> ids = Map.of(
                    "Ref", game.build("2 64 2 11 64 2", "stone"),
                    "Twin", game.build("2 64 6 2 64 15", "stone"),
                    "Eight", game.build("6 64 6 13 64 6", "stone"),
                    "Seven", game.build("6 64 10 12 64 10", "stone"),
                    "Guarded", game.build("6 64 14 15 64 14", "stone"));
            game.build("-10 64 -10 -10 64 -10", "ragdolls:player_part[part=torso]");
            game.build("-12 64 -10 -12 64 -10", "ragdolls:player_part[part=head]");
            ids.forEach((name, id) -> game.send("/sablecleanup rename " + id + " " + name));
            game.run("/sablecleanup guard " + ids.get("Guarded"), "tick");
            // The row order is read once, before any sort or refresh, and is used to click each
            // named build.
            List<String> listed = rows(open(game));
            game.send("click selectbyblocks");
            assertTrue(game.send("screen").contains("Nothing matches"), "block counts are unknown until a build is viewed");
            for (String name : ids.keySet()) {
                clickRow(game, listed.indexOf(name), 150);
                game.send("tick 12"); // its 3D view is made, and its blocks counted
            }
            // After the refresh, Ref is selected again and becomes the reference for the select-by
            // buttons.
            game.run("click refresh", "tick 25");
            clickRow(game, listed.indexOf("Ref"), 150);

            game.send("click selectbyblocks"); // 10 blocks: 8 is within a fifth, 7 is not
            // A fifth of 10 gives 8 to 12. Ref, Twin (10) and Eight (8) are ticked. Seven (7)
            // falls short, and Guarded (10) fits but is skipped as guarded, so 3.
            assertTrue(game.send("screen").contains("Ticked 3 builds"));
            game.send("click selectbyidentical"); // the same blocks and sides in any direction
            // Ref and Twin are both straight runs of ten stone, one along x and one along z, so
            // turning one gives the other.
            assertTrue(game.send("screen").contains("Ticked 2 builds"));

            game.run("click searchsublevel", "type e"); // Twin drops out
            game.send("click selectbyblocks");
            assertTrue(game.send("screen").contains("Ticked 2 builds"), "the search narrows the picks: Ref and Eight");
            // The click puts the focus back in the search box, and one backspace removes the "e"
            // so every row returns.
            game.send("click searchsublevel");
            erase(game, 1);

            clickRow(game, rows(game.send("screen")).indexOf("Ref"), 150); // a plain click clears the ticks
            game.run("press ctrl+a", "click deletesublevelbutton");
            assertTrue(game.send("screen").contains("Click again to delete 4"), // the Delete button's tip
                    "Ctrl+A ticks the four plain builds, not the guarded one nor the ragdoll group");
        }
    }

    @Test
    void aDeleteConfirmBelongsToOneBuildAndOneSetOfTicks() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            builds(game);
            open(game);
            // With nothing ticked, Delete arms for the selected build, Cart, which is the top row.
            game.send("click deletesublevelbutton");
            assertTrue(game.send("screen").contains("Click Delete again to delete Cart."));
            // Row 1 is Buoy. Selecting it drops Cart's arming, so the next Delete click arms for
            // Buoy afresh.
            clickRow(game, 1, 150);
            String screen = game.run("tick 5", "click deletesublevelbutton", "tick 5", "screen");
            assertTrue(screen.contains("Click Delete again to delete Buoy."), "choosing another build disarms: " + screen);
            // A second click on the same armed build carries out the delete.
            assertTrue(game.run("click deletesublevelbutton", "tick 5").contains("[chat] Deleted Buoy"));
            assertEquals(List.of("Tower", "Cart"), rows(BuildsScreenTest.pickSort(game, 1)), "a deleted build stays gone on re-sorting");

            // After that sort the top row is Tower, and x 16 ticks its box.
            clickRow(game, 0, 16);
            game.send("click deletesublevelbutton");
            assertTrue(game.send("screen").contains("Click Delete again to delete 1 checked build."));
            // Ticking Cart as well changes the tick set, which drops the arming made for Tower
            // alone.
            clickRow(game, 1, 16);
            assertFalse(game.send("screen").contains("Click Delete again"), "a changed tick set disarms");
            // After ten ticks following one click, the button is armed for two builds and no bulk
            // delete has been sent.
            String armed = game.run("click deletesublevelbutton", "tick 10", "screen");
            assertTrue(armed.contains("Click Delete again to delete 2 checked builds.") && !armed.contains("Bulk delete"), armed);
            // Both builds are still on the server.
            assertTrue(game.run("/sablecleanup list", "tick").contains("[chat] 2 sub-level(s)"));
        }
    }

    @Test
    void renamingToNothingClearsTheName() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            Map<String, String> ids = builds(game);
            open(game);
            game.run("click rename", "click 600 311", "press end");
            // End moves the cursor past "Cart", and four backspaces leave the box empty.
            erase(game, 4);
            String cleared = game.run("press enter", "tick 5", "screen");
            assertTrue(cleared.contains("[chat] Name cleared."), cleared);
            // An unnamed row falls back to the id that builds() returned for Cart.
            assertEquals(ids.get("Cart"), rows(cleared).get(0), "an unnamed build shows its id");
        }
    }
}
