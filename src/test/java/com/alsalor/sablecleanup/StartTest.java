package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void anAssembledBuildIsListedAndShownOnTheBuildsScreen() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String assembled = game.run("/fill 2 64 2 4 65 4 stone", "assemble 2 64 2 4 65 4");
            Matcher made = Pattern.compile("assembled (\\p{XDigit}{8})").matcher(assembled);
            assertTrue(made.find(), assembled);
            String id = made.group(1);

            String list = game.run("/sablecleanup list", "tick");
            assertTrue(list.contains("[chat] 1 sub-level(s):") && list.contains(" " + id + "  "), list);

            String opened = game.run("/sablecleanup", "tick 5");
            assertTrue(opened.contains("[screen] opened SableListScreen"), opened);
            String screen = game.send("screen");
            assertTrue(screen.contains(id) && screen.contains("Blocks  18") && screen.contains("ids: tab-builds"), screen);
            assertFalse((assembled + list + opened + screen).contains("[error]"));
        }
    }
}
