/*
 * Drives a full host through HostHarness command scripts to check the server-side jobs and the API
 * for other mods end to end. Each test builds stone sub-levels with build, reads them back through
 * sub, owner, blocks and log, and asserts on the text the harness echoes. Several tests close the
 * harness, edit saved NBT or config files in the world folder, then open a new harness on the same
 * folder, so the order close, edit, reopen matters. The last four tests check the rules those jobs
 * rest on: movement tolerance, rate limits and coalescing, log pruning and reading, and the login
 * notice cap.
 */
package com.alsalor.sablecleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.api.SableCleanupApi;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.api.SubLevelOwnerChangedEvent;
import com.alsalor.sablecleanup.lifetime.SubLevelMovementData;
import com.alsalor.sablecleanup.network.RateLimits;
import com.alsalor.sablecleanup.unloaded.SubLevelScanCache;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs S1-S9 (what runs by itself on the server) and A1-A2 (the API for other mods), from the start. */
class ServerJobsTest {
    /**
     * JUnit gives each test its own empty folder, so each world starts fresh, and restarts within
     * one test reuse the same path.
     */
    @TempDir
    Path dir;

    /** Fills a box with stone as Dev and has {@code who} assemble it; the new build's short id. */
    static String build(HostHarness game, String who, String box) {
        // Dev fills the box first because assembling takes the blocks already there; the short id
        // is parsed from the assemble reply by HostHarness.id.
        game.run("as Dev", "/fill " + box + " stone");
        return HostHarness.id(game.run("as " + who, "assemble " + box));
    }

    static ServerLevel overworld() {
        // Read from the live server on each call, since each harness starts its own server.
        return ServerLifecycleHooks.getCurrentServer().overworld();
    }

    static SubLevel sub(String shortId) {
        // Matches by prefix because the short ids in command replies are the start of the full
        // UUID; gives null when no sub-level in the overworld matches.
        for (SubLevel s : SubLevelContainer.getContainer(overworld()).getAllSubLevels()) {
            if (s.getUniqueId().toString().startsWith(shortId)) return s;
        }
        return null;
    }

    static String owner(HostHarness game, String shortId) {
        // Asks the owner command and pulls the name with its source, such as Alice (guessed), out
        // of the reply; fails with the whole reply when the phrase is absent.
        String info = game.run("as Dev", "/sablecleanup owner " + shortId, "tick");
        Matcher m = Pattern.compile("is owned by (.+)\\.").matcher(info);
        assertTrue(m.find(), info);
        return m.group(1);
    }

    static String log(Path world) throws Exception {
        // The file name carries the current year and month from YearMonth.now(), so it is the log
        // the running server writes into this month.
        Path file = world.resolve("sablecleanup").resolve("actions-" + YearMonth.now() + ".log");
        // Polls up to 50 times 20 ms, about one second, for the file to appear, then waits 100 ms
        // more so lines written just after it appears are in it when read.
        for (int i = 0; i < 50 && !Files.exists(file); i++) Thread.sleep(20);
        Thread.sleep(100);
        return Files.readString(file);
    }

    static int blocks(SubLevel s) {
        // Counts non-air blocks inside the plot's bounding box as read from the overworld, so a
        // broken block lowers the count by one.
        BoundingBox3ic b = s.getPlot().getBoundingBox();
        int n = 0;
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++) if (!overworld().getBlockState(new BlockPos(x, y, z)).isAir()) n++;
        return n;
    }

    @Test
    void s1BlocksOfABootedBuildCantBeBrokenOthersCan() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // The box is 3 by 1 by 3, so it holds 9 blocks; the second box is 2 by 1 by 3, so it
            // holds 6.
            String booted = build(game, "Dev", "2 64 2 4 64 4");
            String other = build(game, "Dev", "-3 64 2 -2 64 4");
            game.run("/sablecleanup boot " + booted, "tick");

            // Dev looks at the middle of the booted build and attacks; the refusal and the
            // unchanged count of 9 show the break was stopped.
            String refused = game.run("look 3 64.5 3", "attack", "tick 2");
            assertTrue(refused.contains("Can't break blocks here: this sub-level is booted"), refused);
            assertEquals(9, blocks(sub(booted)));

            String broke = game.run("look -2 64.5 3", "attack", "tick 2");
            assertFalse(broke.contains("Can't break"), broke);
            // One block broken from the other build leaves 6 - 1 = 5.
            assertEquals(5, blocks(sub(other)));
        }
    }

    @Test
    void s2OwnersOfNewBuildsAssemblerParentMachinePlacer() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // Both players are logged in so that the as Alice and as Bob prefixes can act for
            // them.
            game.run("login Alice", "login Bob");
            String alices = build(game, "Alice", "2 64 2 4 64 4");
            assertEquals("Alice (guessed)", owner(game, alices));

            // Bob assembles two blocks taken from Alice's build: it stays hers.
            BoundingBox3ic plot = sub(alices).getPlot().getBoundingBox();
            // Uses the plot's own corner, so the two blocks picked are the first two along x of
            // Alice's assembled build.
            String part = HostHarness.id(game.run("as Bob", "assemble " + plot.minX() + " " + plot.minY() + " " + plot.minZ() + " "
                    + (plot.minX() + 1) + " " + plot.minY() + " " + plot.minZ()));
            assertEquals("Alice (inherited)", owner(game, part));

            // Alice places an assembly machine; what it assembles, whoever sets it off, is hers.
            assertTrue(game.run("as Alice", "place 20 64 20 gold_block").contains("[host] placed minecraft:gold_block"));
            game.run("as Dev", "/fill 21 64 20 22 64 20 stone");
            // Run without an as prefix, so the expected owner comes from whoever placed the block
            // at 20 64 20, not from who runs the assembly.
            String machined = HostHarness.id(game.run("assemble 20 64 20 22 64 20"));
            assertEquals("Alice (machine placer)", owner(game, machined));
        }
    }

    @Test
    void s2OwnerNamesAreRefreshedAtLogin() throws Exception {
        Path world = dir.resolve("world");
        String id;
        try (HostHarness game = new HostHarness(world)) {
            game.send("login Alice");
            id = build(game, "Alice", "2 64 2 3 64 2");
        }
        // Alice was called "Alyce" when she built it: her entry still has her id under the old name.
        Path file = world.resolve("data").resolve("sablecleanup_creators.dat");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // Rewrites the name in every creator entry while the server is down, so each entry keeps
        // its id but now shows the old name.
        for (Tag t : root.getCompound("data").getList("creators", Tag.TAG_COMPOUND)) ((CompoundTag) t).putString("name", "Alyce");
        NbtIo.writeCompressed(root, file);
        try (HostHarness game = new HostHarness(world)) {
            // Before Alice logs in the stored old name is shown; her login replaces it, matched by
            // her id.
            assertEquals("Alyce (guessed)", owner(game, id));
            game.run("login Alice", "as Dev");
            assertEquals("Alice (guessed)", owner(game, id));
        }
    }

    @Test
    void s3RestartRepinsLocksKeepsRecordsPrunesBackupsFindsUnloaded() throws Exception {
        Path world = dir.resolve("world");
        String frozen, away;
        UUID awayId, lostId;
        try (HostHarness game = new HostHarness(world)) {
            // Four one-row builds: frozen stays put, away is moved far and unloaded, gone is
            // deleted so one backup is written, lost is moved past the border.
            frozen = build(game, "Dev", "2 64 2 3 64 2");
            away = build(game, "Dev", "2 64 6 3 64 6");
            String gone = build(game, "Dev", "2 64 9 3 64 9");
            String lost = build(game, "Dev", "2 64 12 3 64 12");
            awayId = sub(away).getUniqueId();
            lostId = sub(lost).getUniqueId();
            // the lost one flies out past the world border
            game.run("/sablecleanup freeze " + frozen, "move " + away + " 3000 70 3000", "move " + lost + " 30000100 70 5", "tick",
                    "unload", "/sablecleanup delete " + gone, "tick");
        }
        Path backups = world.resolve("sablecleanup").resolve("backups");
        List<Path> made;
        try (Stream<Path> files = Files.list(backups)) {
            made = files.toList();
        }
        // Only the delete of gone writes a backup, so exactly one file is expected.
        assertEquals(1, made.size(), made.toString());
        // Ages that backup by eight days (8 × 86,400,000 ms) so the next start prunes it; the
        // empty fresh.nbt is newer and must survive.
        Files.setLastModifiedTime(made.get(0), FileTime.fromMillis(System.currentTimeMillis() - 8 * 86_400_000L));
        Path fresh = Files.writeString(backups.resolve("fresh.nbt"), "");

        try (HostHarness game = new HostHarness(world)) {
            // Polls up to about one second for the pruning after the start.
            for (int i = 0; i < 50 && Files.exists(made.get(0)); i++) Thread.sleep(20);
            assertFalse(Files.exists(made.get(0)), "a backup older than 7 days is pruned");
            assertTrue(Files.exists(fresh));

            String list = game.run("tick", "/sablecleanup list", "tick");
            // gone was deleted, so 3 of the 4 builds remain listed, unloaded ones included.
            assertTrue(list.contains("3 sub-level(s)"), list);
            assertTrue(list.contains(away + "  unnamed  by Dev (guessed)  unloaded  overworld 3000, 70, 3000"), list);
            assertTrue(list.contains(frozen + "  unnamed  by Dev (guessed)  loaded"), list);
            // Moving the frozen build and ticking must leave it at 3, 64, 2, showing the freeze
            // held across the restart.
            String info = game.run("move " + frozen + " 50 70 50", "tick 3", "/sablecleanup info " + frozen, "tick");
            assertTrue(info.contains("State: frozen") && info.contains("overworld 3, 64, 2"), info);
            // The scan cache must hold the lost build, past the world border, but not the away
            // one, which is merely unloaded.
            var stranded = SubLevelScanCache.getOrCreate(overworld()).stranded();
            assertTrue(stranded.containsKey(lostId) && stranded.get(lostId).has(2) && !stranded.containsKey(awayId), stranded.toString());
        }
    }

    @Test
    void s4TheWatcherUpdatesLastMovedOfBuildsThatMove() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String still = build(game, "Dev", "2 64 2 3 64 2");
            String moving = build(game, "Dev", "2 64 6 3 64 6");
            // The first 100 ticks give both builds a stored time before anything moves.
            game.send("tick 100");
            SubLevelMovementData movement = SubLevelMovementData.getOrCreate(overworld());
            UUID stillId = sub(still).getUniqueId(), movingId = sub(moving).getUniqueId();
            long stillAt = movement.getLastMovedAt(stillId), movingAt = movement.getLastMovedAt(movingId);
            // The pause makes any later timestamp strictly greater than the one just read.
            Thread.sleep(30);
            // 99 ticks after the move are still inside the same 100-tick period, so nothing
            // updates until the next tick.
            game.run("move " + moving + " 20 70 20", "tick 99");
            assertEquals(movingAt, movement.getLastMovedAt(movingId), "only checked every 100 ticks");
            game.send("tick");
            assertTrue(movement.getLastMovedAt(movingId) > movingAt);
            assertEquals(stillAt, movement.getLastMovedAt(stillId));
        }
    }

    @Test
    void s5OldRagdollsAreRemovedAndLogged() throws Exception {
        Path world = dir.resolve("world");
        String ragdoll;
        try (HostHarness game = new HostHarness(world)) {
            // Two ragdoll part blocks, torso and head, are assembled into one sub-level; its full
            // UUID is kept because the saved data is keyed by it.
            game.run("/setblock 10 64 10 ragdolls:player_part[part=torso]", "/setblock 10 65 10 ragdolls:player_part[part=head]");
            ragdoll = HostHarness.uuid(game.send("assemble 10 64 10 10 65 10"));
            // A plain build beside it must survive the cleanup, which the later count of 1 checks.
            build(game, "Dev", "2 64 2 3 64 2");
        }
        // The ragdoll has been lying there for ten minutes; the server removes those older than one.
        Path limits = world.resolve("serverconfig").resolve("sablecleanup-limits.toml");
        // Turns the cleanup on with a one-minute age by editing the limits file written at the
        // first start.
        Files.writeString(limits, Files.readString(limits).replace("ragdollCleanupMinutes = 0", "ragdollCleanupMinutes = 1"));
        Path file = world.resolve("data").resolve("sablecleanup_lifetimes.dat");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        CompoundTag created = root.getCompound("data").getCompound("created_at");
        // Backdates the ragdoll's creation time by ten minutes, 600,000 ms.
        created.putLong(ragdoll, System.currentTimeMillis() - 10 * 60_000L);
        NbtIo.writeCompressed(root, file);

        try (HostHarness game = new HostHarness(world)) {
            // The assertions expect the removal on the 1200th tick after start and not earlier;
            // 1200 ticks is one minute at Minecraft's 20 ticks a second.
            assertTrue(game.run("tick 1199", "/sablecleanup list", "tick").contains("2 sub-level(s)"));
            String list = game.run("tick", "/sablecleanup list", "tick");
            // The ragdoll's first eight characters are its short id, which must no longer be
            // listed.
            assertTrue(list.contains("1 sub-level(s)") && !list.contains(ragdoll.substring(0, 8)), list);
            assertTrue(log(world).contains("(automatic)\tragdoll cleanup\t1 ragdoll part(s)\t\toverworld\tremoved (older than 1 min)"),
                    log(world));
        }
    }

    @Test
    void s6OwnersAreToldAtOnceOrAtNextLogin() throws Exception {
        Path world = dir.resolve("world");
        String first, second;
        try (HostHarness game = new HostHarness(world)) {
            game.send("login Alice");
            first = build(game, "Alice", "2 64 2 3 64 2");
            second = build(game, "Alice", "2 64 6 3 64 6");
            // Alice is online, so Dev's freeze reaches her chat at once.
            String told = game.run("as Dev", "/sablecleanup freeze " + first, "tick");
            assertTrue(told.contains("[chat to Alice] [Sable Cleanup] Your sub-level unnamed (" + first), told);
        }
        try (HostHarness game = new HostHarness(world)) {
            // After the restart Alice has not logged in, so the boot is kept for her rather than
            // sent.
            assertFalse(game.run("/sablecleanup boot " + second, "tick").contains("to Alice"));
            String login = game.run("login Alice", "tick");
            assertTrue(login.contains("[chat] [Sable Cleanup] While you were away:"), login);
            // The note names the build, its place, the action, who did it and the new state.
            assertTrue(login.contains("[chat]  - Your sub-level unnamed (" + second + ") at overworld 3 64 6: boot by Dev (now booted)."), login);
        }
    }

    @Test
    void s7EveryActionIsWrittenToTheMonthsLog() throws Exception {
        Path world = dir.resolve("world");
        try (HostHarness game = new HostHarness(world)) {
            String id = build(game, "Dev", "2 64 2 3 64 2");
            // Renaming to Raft lets the delete find the build by name, so the delete line shows
            // the new name with the id.
            game.run("/sablecleanup freeze " + id, "/sablecleanup rename " + id + " Raft", "/sablecleanup delete Raft", "tick");
            String log = log(world);
            for (String action : List.of("\tfreeze\tunnamed (" + id, "\trename\tunnamed (" + id, "\tdelete\tRaft (" + id)) {
                // Each line has the actor Dev, then the action, then the target, separated by
                // tabs.
                assertTrue(log.contains("\tDev" + action), log);
            }
        }
    }

    @Test
    void s8ASpammingPlayerIsThrottled() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            build(game, "Dev", "2 64 2 3 64 2");
            // Opens the screen and waits five ticks so the checkbox exists before it is clicked.
            game.run("/sablecleanup", "tick 5");
            // Seven quick clicks exceed the limit; splitting the reply on the message and
            // subtracting one counts how often it appeared.
            String spam = game.run("click frozencheckbox", "click frozencheckbox", "click frozencheckbox", "click frozencheckbox",
                    "click frozencheckbox", "click frozencheckbox", "click frozencheckbox", "tick 2");
            assertTrue(spam.contains("Slow down: too many actions at once. Try again in 1s."), spam);
            assertEquals(1, spam.split("Slow down", -1).length - 1, "told once");
        }
    }

    @Test
    void s9AnActionOnAnUnloadedBuildLoadsItActsAndReleasesIt() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = build(game, "Dev", "2 64 2 3 64 2");
            // Moved far from the player and unloaded, so the build is outside loaded chunks.
            assertTrue(game.run("move " + id + " 3000 70 3000", "tick", "unload").contains("unloaded 1 build(s)"));
            // The freeze must load the build, report it at 3000, 70, 3000 as loaded, and leave it
            // frozen.
            String froze = game.run("/sablecleanup freeze " + id, "tick 5", "/sablecleanup info " + id, "tick");
            assertTrue(froze.contains("Sub-level frozen.") && froze.contains("3000, 70, 3000, loaded") && froze.contains("State: frozen"),
                    froze);
            // A second unload that again unloads one build shows the freeze let go of the chunks
            // it loaded.
            assertTrue(game.run("tick 5", "unload").contains("unloaded 1 build(s)"), "its chunks are released");
        }
    }

    @Test
    void a1AnotherModReadsAndSetsOwnersAndHearsChanges() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = build(game, "Dev", "2 64 2 3 64 2");
            UUID uuid = sub(id).getUniqueId();
            ServerLevel level = overworld();
            // Built by Dev, so the owner read through the API is named Dev.
            assertEquals("Dev", SableCleanupApi.getOwner(level, uuid).orElseThrow().name());
            List<SubLevelOwnerChangedEvent> heard = new ArrayList<>();
            Consumer<SubLevelOwnerChangedEvent> listener = heard::add;
            // Listens on the NeoForge bus directly; the finally block removes the listener so it
            // does not outlive this test.
            NeoForge.EVENT_BUS.addListener(SubLevelOwnerChangedEvent.class, listener);
            try {
                GameProfile carol = new GameProfile(UUID.randomUUID(), "Carol");
                SableCleanupApi.setOwner(level, uuid, carol);
                // The second call with the same profile must not fire a second event.
                SableCleanupApi.setOwner(level, uuid, carol);
                assertEquals(1, heard.size(), "an unchanged owner fires nothing");
                assertEquals("Dev", heard.get(0).getPrevious().name());
                // An owner set through the API carries the REPORTED source.
                assertEquals(new SubLevelOwner(carol.getId(), "Carol", SubLevelOwner.Source.REPORTED), heard.get(0).getOwner());
                assertEquals("Carol (reported)", owner(game, id));
                // An unknown sub-level id gives an empty Optional.
                assertTrue(SableCleanupApi.getOwner(level, UUID.randomUUID()).isEmpty());
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
            }
        }
    }

    @Test
    void a2AssembleAsCreditsThatPlayer() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            game.run("login Alice", "as Dev", "/fill 2 64 2 3 64 2 stone", "look 2 64.5 2", "use", "tick");
            // Alice's player object is fetched from the server so assembleAs can credit her.
            ServerPlayer alice = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Alice");
            List<BlockPos> blocks = List.of(new BlockPos(2, 64, 2), new BlockPos(3, 64, 2));
            // The lambda does the actual assembly of the two stone blocks, with the first block as
            // origin and a box just covering them; the owner read back is Alice with source
            // assembled.
            SubLevel made = SableCleanupApi.assembleAs(alice,
                    () -> SubLevelAssemblyHelper.assembleBlocks(overworld(), blocks.get(0), blocks, new BoundingBox3i(2, 64, 2, 3, 64, 2)));
            assertEquals("Alice (assembled)", owner(game, made.getUniqueId().toString().substring(0, 8)));
        }
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    @Test
    void idleTimeResetsOnlyPastTheToleranceOfTheLastStoredPose() throws Exception {
        // A fresh movement store not bound to any level, so the timing rules are checked without a
        // server.
        SubLevelMovementData movement = new SubLevelMovementData();
        UUID id = UUID.randomUUID();
        Pose3d pose = new Pose3d(new Vector3d(0, 64, 0), new Quaterniond(), new Vector3d(), new Vector3d(1, 1, 1));
        // The first sighting stores this pose and the current time.
        long first = movement.getOrUpdateLastMovedAt(id, pose);
        // The sleeps keep any new time strictly later than the stored one.
        Thread.sleep(5);
        pose.position().x = 0.04;
        assertEquals(first, movement.getOrUpdateLastMovedAt(id, pose), "under 0.05 blocks is not moving");
        pose.position().x = 0.08;
        // 0.08 is compared with the stored pose at 0, not the 0.04 seen last, so the drift counts
        // and 0.08 becomes the stored pose.
        long drifted = movement.getOrUpdateLastMovedAt(id, pose);
        assertTrue(drifted > first, "slow drift adds up against the stored pose");
        Thread.sleep(5);
        pose.orientation().rotateY(Math.toRadians(0.4));
        // A 0.4 degree turn stays inside the angle tolerance, so the time is kept.
        assertEquals(drifted, movement.getOrUpdateLastMovedAt(id, pose));
        // Another 0.2 degrees makes 0.6 from the stored orientation, past the half degree.
        pose.orientation().rotateY(Math.toRadians(0.2));
        assertTrue(movement.getOrUpdateLastMovedAt(id, pose) > drifted, "past half a degree it turned");
    }

    @Test
    void rateLimitsBurstThenSpaceOutBankNoIdleTimeAndReadsKeepTheNewest() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            ServerPlayer dev = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Dev");
            // The shared instance is used with keys named test-action and test-read.
            RateLimits limits = RateLimits.INSTANCE;
            for (int round = 0; round < 2; round++) {
                // Per the assertions, five takes at cost 5 against a burst of 20 return 0 and the
                // sixth returns 5; after five ticks one more returns 0 and the next returns 5
                // again.
                for (int i = 0; i < 5; i++) assertEquals(0, limits.take(dev, "test-action", 5, 20), "burst of 20 at cost 5");
                assertEquals(5, limits.take(dev, "test-action", 5, 20));
                game.send("tick 5");
                assertEquals(0, limits.take(dev, "test-action", 5, 20));
                assertEquals(5, limits.take(dev, "test-action", 5, 20));
                // The second round runs after 200 idle ticks and must give the same results, so
                // the long wait banks no extra takes.
                game.send("tick 200");
            }
            List<String> ran = new ArrayList<>();
            // Three reads in one 10-tick window: the first runs at once, and only the newest,
            // third, runs when the window ends; second never runs.
            for (String read : List.of("first", "second", "third")) limits.coalesce(dev, "test-read", 10, p -> ran.add(read));
            game.send("tick 9");
            assertEquals(List.of("first"), ran);
            game.send("tick");
            assertEquals(List.of("first", "third"), ran);
        }
    }

    @Test
    void theLogPrunesOldMonthsAndReadsLastMonthsOlderLines() throws Exception {
        Path world = dir.resolve("world");
        Path logs = Files.createDirectories(world.resolve("sablecleanup"));
        // A log from a long-past month must be pruned, while notes.log does not match the actions
        // naming and stays.
        Path ancient = Files.writeString(logs.resolve("actions-2000-01.log"), "");
        Path notes = Files.writeString(logs.resolve("notes.log"), "");
        String lastMonth = YearMonth.now().minusMonths(1) + "-01 10:00:00";
        // Last month's log holds one well-formed six-field line and one malformed line that must
        // be skipped.
        Files.writeString(logs.resolve("actions-" + YearMonth.now().minusMonths(1) + ".log"),
                lastMonth + "\tOld\tdelete\tBoat (1234abcd)\toverworld 1 2 3\tdeleted\nnot a line\n");
        try (HostHarness game = new HostHarness(world)) {
            String id = build(game, "Dev", "2 64 2 3 64 2");
            game.run("/sablecleanup freeze " + id, "tick");
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            List<ActionLog.Entry> recent = ActionLog.recent(server);
            // Two entries, newest first: this session's freeze, then last month's delete.
            assertEquals(2, recent.size(), recent.toString());
            assertEquals("freeze", recent.get(0).action());
            // The line has six tab-separated fields but the entry seven, so the missing one reads
            // as an empty fifth field; the time is compared with itself, leaving its parsing
            // unchecked.
            assertEquals(new ActionLog.Entry(recent.get(1).time(), "Old", "delete", "Boat (1234abcd)", "", "overworld 1 2 3", "deleted"),
                    recent.get(1));
            for (int i = 0; i < 50 && Files.exists(ancient); i++) Thread.sleep(20);
            assertFalse(Files.exists(ancient));
            assertTrue(Files.exists(notes));
        }
    }

    @Test
    void noNoticeForOnesOwnActionAndAtMostTwentyWaitAtLogin() throws Exception {
        Path world = dir.resolve("world");
        String id;
        try (HostHarness game = new HostHarness(world)) {
            // Alice logs in as an operator so she can run the freeze on her own build.
            game.send("login Alice op");
            id = build(game, "Alice", "2 64 2 3 64 2");
            // Two freezes of her own build send her no notice.
            assertFalse(game.run("/sablecleanup freeze " + id, "/sablecleanup freeze " + id, "tick").contains("[Sable Cleanup]"));
        }
        try (HostHarness game = new HostHarness(world)) {
            // While Alice is away, 21 freezes of her build queue 21 notices.
            for (int i = 0; i < 21; i++) game.send("/sablecleanup freeze " + id);
            game.send("tick");
            String login = game.run("login Alice", "tick");
            // Splitting on the note prefix gives a leading part plus one part per note, so 21
            // parts mean 20 notes.
            String[] notes = login.split("\\[chat\\]  - ");
            assertEquals(21, notes.length, login);
            // The first note kept must be the second action's, the oldest one being dropped.
            assertTrue(notes[1].contains("(now unfrozen)"), "the oldest is dropped: " + notes[1]);
        }
    }
}
