/*
 * Checks the basic path in one test: a stone box assembled in the host is listed by the list
 * command and appears on the builds screen with its block count.
 */
package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void anAssembledBuildIsListedAndShownOnTheBuildsScreen() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // The box is 3 by 2 by 3, giving the 18 blocks the screen must show.
            String assembled = game.run("/fill 2 64 2 4 65 4 stone", "assemble 2 64 2 4 65 4");
            String id = HostHarness.id(assembled);

            String list = game.run("/sablecleanup list", "tick");
            assertTrue(list.contains("[chat] 1 sub-level(s):") && list.contains(" " + id + "  "), list);

            String opened = game.run("/sablecleanup", "tick 5");
            assertTrue(opened.contains("[screen] opened SableListScreen"), opened);
            String screen = game.send("screen");
            assertTrue(screen.contains(id) && screen.contains("Blocks  18") && screen.contains("ids: tab-builds"), screen);
            // No step's output may contain an error line.
            assertFalse((assembled + list + opened + screen).contains("[error]"));
        }
    }
}
