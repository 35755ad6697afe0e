/*
 * Checks how a new build's owner is chosen. The player an assembly runs as wins over the build its
 * blocks came from. A block placed next to the assembled box credits its placer until that block
 * is broken. Otherwise the nearest recent click is the guess. The last test calls
 * SubLevelCreatorData directly, using clicks far from the running world, and removes them
 * afterwards.
 */
package com.alsalor.sablecleanup;

import static com.alsalor.sablecleanup.HostHarness.id;
import static com.alsalor.sablecleanup.ServerJobsTest.build;
import static com.alsalor.sablecleanup.ServerJobsTest.overworld;
import static com.alsalor.sablecleanup.ServerJobsTest.owner;
import static com.alsalor.sablecleanup.ServerJobsTest.sub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsalor.sablecleanup.api.SableCleanupApi;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData.Click;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The order in which a new build's owner is found, and how a click is picked as the guess. */
class OwnerRulesTest {
    @TempDir
    Path dir;

    @Test
    void theActorBeatsTheParentAndABrokenMachineNoLongerCredits() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            game.run("login Alice", "login Bob");
            String alices = build(game, "Alice", "2 64 2 4 64 2");
            BoundingBox3ic plot = sub(alices).getPlot().getBoundingBox();
            // The plot's minimum corner is a block inside Alice's build.
            BlockPos taken = new BlockPos(plot.minX(), plot.minY(), plot.minZ());
            ServerPlayer bob = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Bob");
            // Bob assembles that single block as a one-block box, so the new build's blocks come
            // out of Alice's build.
            SubLevel bobs = SableCleanupApi.assembleAs(bob, () -> SubLevelAssemblyHelper.assembleBlocks(overworld(), taken,
                    List.of(taken), new BoundingBox3i(taken.getX(), taken.getY(), taken.getZ(), taken.getX(), taken.getY(), taken.getZ())));
            assertEquals("Bob (assembled)", owner(game, bobs.getUniqueId().toString().substring(0, 8)));

            // A machine next to the anchor counts even when it is not assembled; once broken it credits no one.
            game.run("as Alice", "place 2 65 -3 gold_block", "as Dev", "/fill 2 64 -3 3 64 -3 stone");
            assertEquals("Alice (machine placer)", owner(game, id(game.send("assemble 2 64 -3 3 64 -3"))));
            // Dev breaks the gold block by attacking it, then /setblock puts one back with no
            // placer, so the next assembly falls back to a guess.
            game.run("/fill 2 64 -3 3 64 -3 stone", "look 2.5 65.5 -2.5", "attack", "tick 2", "/setblock 2 65 -3 gold_block");
            assertEquals("Dev (guessed)", owner(game, id(game.send("assemble 2 64 -3 3 65 -3"))));
        }
    }

    @Test
    void theGuessIsTheNearestRecentClickNewerOnATie() {
        // Far out, so no click of a running world comes near.
        AABB box = new AABB(1e7, 64, 1e7, 1e7 + 4, 66, 1e7 + 4);
        Vec3 inside = new Vec3(1e7 + 1, 65, 1e7 + 1);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // A's click is 9 along Z from the inside point, which is 6 past the box's edge at 1e7 + 4.
        // It is stamped 950.
        SubLevelCreatorData.recordClick(a, new Click(a, "A", 950, inside.add(0, 0, 9)));
        SubLevelCreatorData.recordClick(b, new Click(b, "B", 900, inside));
        try {
            // At 1000 both clicks are recent. B's click is inside the box, so its distance is 0.
            assertEquals("B", SubLevelCreatorData.creditFor(1000, null, box).playerName(), "inside the box beats 6 off it");
            // 1001 - 900 = 101 ticks.
            assertEquals("A", SubLevelCreatorData.creditFor(1001, null, box).playerName(), "B's click is older than 100 ticks");
            // With no box, distance is measured to the point: A is 16 away and B is 25.
            assertEquals("A", SubLevelCreatorData.creditFor(1000, inside.add(0, 0, 25), null).playerName(), "16 from a bare point");
            assertNull(SubLevelCreatorData.creditFor(899, null, box), "a click stamped later than now");

            // B's click at X 1e7 + 10 is also 6 off the box, which ties A, and 960 is newer than
            // 950.
            SubLevelCreatorData.recordClick(b, new Click(b, "B", 960, inside.add(9, 0, 0)));
            assertEquals("B", SubLevelCreatorData.creditFor(1000, null, box).playerName(), "a tie goes to the newer click");
            // 6.01 off loses to A's 6. B's inside click no longer counts either, because only the
            // newest click per player is kept.
            SubLevelCreatorData.recordClick(b, new Click(b, "B", 960, inside.add(9.01, 0, 0)));
            assertEquals("A", SubLevelCreatorData.creditFor(1000, null, box).playerName(), "a new click replaces the player's old one");
        } finally {
            // SubLevelCreatorData keeps clicks between calls, so the finally block removes them
            // even when an assertion fails.
            SubLevelCreatorData.forgetClicks(a);
            SubLevelCreatorData.forgetClicks(b);
        }
    }
}
