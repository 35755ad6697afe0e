/*
 * Checks the Builds screen's 3D view by capturing what the client holds through the viewer API: a
 * view button registered once copies the baked view into a static field, and a live listener
 * collects every telemetry sample. Each test builds sub-levels in a fresh world, selects a row,
 * presses the button, and compares part keys, block counts and to-root matrices with the builds'
 * layout. Other tests cover the block-count warning and cap from a limits config, unloaded builds
 * read from storage (including a damaged record), live poses matching the bake and following a
 * move, and a Create contraption baked as its own jointed part.
 */
package com.alsalor.sablecleanup.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsalor.sablecleanup.HostHarness;
import com.alsalor.sablecleanup.api.client.LiveSample;
import com.alsalor.sablecleanup.api.client.SableViewerApi;
import com.alsalor.sablecleanup.api.client.ViewedSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * G2: the Builds screen's 3D view, baked on the server from the build's parts. What the client holds
 * is read back through the viewer API an add-on uses: a viewer button hands over the baked parts, a
 * live listener every telemetry frame.
 */
class DiagramViewTest {
    /**
     * Set by the view button's callback and read by the test; volatile so a write made on another
     * thread is seen.
     */
    private static volatile ViewedSubLevel viewed;
    /**
     * A copy-on-write list lets the listener add samples while a test reads the latest one.
     */
    private static final List<LiveSample> samples = new CopyOnWriteArrayList<>();

    @TempDir
    Path dir;

    /**
     * Runs once for the class; both callbacks write only into the static fields the tests clear
     * and read.
     */
    @BeforeAll
    static void addViewerHooks() {
        SableViewerApi.addViewButton("Inspect", "Hands the test what the view holds", v -> viewed = v);
        SableViewerApi.addLiveListener(samples::add);
    }

    private static String assemble(HostHarness game, String... lines) {
        // HostHarness.uuid takes the new build's id out of the command output.
        return HostHarness.uuid(game.run(lines));
    }

    /** Clicks the list row whose first line starts with {@code label}; the ticks cover the server's
     *  per-player cooldown on 3D-view loads (a request inside it is served when it ends). */
    private static String select(HostHarness game, String label) {
        String screen = game.send("screen");
        // Pattern.quote keeps labels such as "+Ragdoll: player" literal, since a leading + is not
        // valid as a regex on its own.
        Matcher row = Pattern.compile("\\n  (\\d+),(\\d+): " + Pattern.quote(label)).matcher(screen);
        assertTrue(row.find(), screen);
        // Clicks 20 pixels in and 4 down from the row's start.
        game.run("click " + (Integer.parseInt(row.group(1)) + 20) + " " + (Integer.parseInt(row.group(2)) + 4), "tick 12");
        return game.send("screen");
    }

    /** Presses the test's viewer button: what the client baked for the selected build. */
    private static ViewedSubLevel inspect(HostHarness game) {
        // Cleared first so a view left from an earlier press cannot pass the check.
        viewed = null;
        game.send("click addon-rec");
        // The click must call the button's callback before send returns, or viewed is still null.
        assertTrue(viewed != null, "no baked view to hand over");
        return viewed;
    }

    private static Vector3f translation(Matrix4fc m) {
        return m.getTranslation(new Vector3f());
    }

    /** A player ragdoll: a torso build of three blocks and an arm build of one, two blocks apart. */
    private static String[] ragdoll(HostHarness game) {
        // The torso build is two stone blocks plus the part block (3 blocks, box 2,64,10 to
        // 3,65,10); the arm is one block two along z.
        String torso = assemble(game, "/fill 2 64 10 3 64 10 stone", "/setblock 2 65 10 ragdolls:player_part[part=torso]",
                "assemble 2 64 10 3 65 10");
        String arm = assemble(game, "/setblock 2 64 12 ragdolls:player_part[part=left_arm]", "assemble 2 64 12 2 64 12");
        return new String[] {torso, arm};
    }

    @Test
    void selectingAGroupedBuildShowsBothPartsBakedFromTheServer() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] ids = ragdoll(game);
            String planks = assemble(game, "/fill 20 64 20 21 65 21 oak_planks", "assemble 20 64 20 21 65 21");
            // The arm's pose also scales it to half size about its rotation point.
            SubLevelContainer.getContainer(ServerLifecycleHooks.getCurrentServer().overworld()).getAllSubLevels().stream()
                    .filter(s -> s.getUniqueId().toString().equals(ids[1])).findFirst().orElseThrow().logicalPose().scale().set(0.5);
            game.run("/sablecleanup", "tick 5");
            // The 2 x 2 x 2 plank build reports 8 blocks.
            assertTrue(select(game, planks.substring(0, 8)).contains("Blocks  8"));
            // The ragdoll row covers both builds: 3 + 1 = 4 blocks in a 2 x 2 x 1 size.
            String shown = select(game, "+Ragdoll: player");
            assertTrue(shown.contains("Blocks  4") && shown.contains("Size  2 x 2 x 1"), shown);

            ViewedSubLevel view = inspect(game);
            assertEquals(ids[0], view.id().toString());
            // Parts are keyed by build id, torso first; the view's id is the torso's.
            assertEquals(List.of(ids[0], ids[1]), view.parts().stream().map(ViewedSubLevel.Part::key).toList());
            ViewedSubLevel.Part root = view.parts().get(0), arm = view.parts().get(1);
            assertEquals(3, root.blocks().size());
            assertTrue(root.blocks().stream().anyMatch(b -> b.state().toString().contains("player_part")), root.blocks().toString());
            // The root part's transform to the root frame is the identity.
            assertTrue(root.toRoot().equals(new Matrix4f(), 1e-5f), root.toRoot().toString());
            // The arm sits two blocks along z from the torso build's lowest corner, at half size about its centre.
            assertEquals(1, arm.blocks().size());
            // Scaling by 0.5 about the block's centre moves its corner in by 0.25 on each axis, so
            // z = 2 + 0.25 = 2.25 and x = y = 0.25.
            assertTrue(arm.toRoot().equals(new Matrix4f().translation(0.25f, 0.25f, 2.25f).scale(0.5f), 1e-4f), arm.toRoot().toString());
        }
    }

    @Test
    void aLargeBuildAsksFirstAndOneOverTheCapIsRefused() throws Exception {
        Path world = dir.resolve("world");
        // The limits file is written before the harness starts: warn above 1000 blocks, refuse
        // above 2000.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/sablecleanup-limits.toml"),
                "[limits]\nrenderWarningBlocks = 1000\nmaxRenderBlocks = 2000\n");
        try (HostHarness game = new HostHarness(world)) {
            // Two blocks, but the bounding box is what the server would build: 12 x 10 x 12.
            String large = assemble(game, "/setblock 2 64 10 stone", "/setblock 13 73 21 stone", "assemble 2 64 10 13 73 21");
            // The box from -30 to -18 is 13 on each axis, 2197 blocks, over the 2000 cap.
            String huge = assemble(game, "/setblock -30 64 -30 stone", "/setblock -18 76 -18 stone", "assemble -30 64 -30 -18 76 -18");
            game.run("/sablecleanup", "tick 5");

            String asked = select(game, large.substring(0, 8));
            assertTrue(asked.contains("Large (1440 blocks) - rendering may lag.") && asked.contains("Render anyway"), asked);
            Matcher button = Pattern.compile("\\n  (\\d+),(\\d+): Render anyway").matcher(asked);
            assertTrue(button.find(), asked);
            // Clicks 10 pixels in and 3 down on the "Render anyway" button.
            game.run("click " + (Integer.parseInt(button.group(1)) + 10) + " " + (Integer.parseInt(button.group(2)) + 3), "tick 12");
            String rendered = game.send("screen");
            assertTrue(rendered.contains("Blocks  2") && rendered.contains("Size  12 x 10 x 12"), rendered);
            // The bake holds only the two real blocks, although the warning counted the whole box.
            assertEquals(2, inspect(game).parts().get(0).blocks().size());
            // A refresh pushes the list again; the view must stay rendered rather than ask again.
            String refreshed = game.run("click refresh", "tick 25", "screen");
            assertFalse(refreshed.contains("Large (1440 blocks)"), "a list push keeps the view rendered anyway: " + refreshed);

            String refused = select(game, huge.substring(0, 8));
            assertTrue(refused.contains("Too large for the 3D view (2197 blocks; over this server's limit).")
                    && !refused.contains("Render anyway"), refused);
        }
    }

    @Test
    void anUnloadedBuildShowsItsStoredView() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String id = assemble(game, "/fill 2 64 5 4 65 7 stone", "/setblock 3 66 6 oak_planks", "assemble 2 64 5 4 66 7");
            // Moved far away and then unloaded, so the view has to come from stored data; 3 x 2 x
            // 3 stone plus one plank gives 19 blocks.
            game.run("move " + id.substring(0, 8) + " 3000 64 3000", "tick");
            assertTrue(game.send("unload").contains("unloaded 1 build(s)"));
            game.run("/sablecleanup", "tick 5");
            String shown = select(game, id.substring(0, 8));
            assertTrue(shown.contains("Blocks  19") && shown.contains("Size  3 x 3 x 3"), shown);
            ViewedSubLevel view = inspect(game);
            assertEquals(List.of(id), view.parts().stream().map(ViewedSubLevel.Part::key).toList());
            assertTrue(view.parts().get(0).blocks().stream().anyMatch(b -> b.state().toString().contains("oak_planks")));
        }
    }

    @Test
    void anUnloadedBuildWhoseStoredBlocksAreUnreadableShowsTheServersReason() throws Exception {
        Path world = dir.resolve("world");
        String id;
        try (HostHarness game = new HostHarness(world)) {
            id = game.build("2 64 5 4 65 7", "stone");
            // The first harness closes at the end of this block, which saves the unloaded build to
            // the sublevels folder.
            game.run("move " + id + " 3000 64 3000", "tick", "unload");
        }
        // While the game is closed, the stored record's plot gets a chunk key that is no chunk.
        try (Stream<Path> files = Files.list(world.resolve("sublevels"))) {
            for (Path f : files.toList()) {
                // Each stored file is read with no size limit, changed, and written back before
                // the game opens again.
                CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
                CompoundTag chunks = root.getCompound("chunks");
                CompoundTag damaged = new CompoundTag();
                damaged.put("not-a-chunk", new CompoundTag());
                for (String key : chunks.getAllKeys()) {
                    // Every record under every key in "chunks" gets its plot's chunk map replaced
                    // by one whose only key is not a chunk position.
                    for (Tag record : chunks.getList(key, Tag.TAG_COMPOUND)) ((CompoundTag) record).getCompound("plot").put("chunks", damaged);
                }
                NbtIo.writeCompressed(root, f);
            }
        }
        try (HostHarness game = new HostHarness(world)) {
            game.run("/sablecleanup", "tick 5");
            // Selecting the build shows the server's reason that its stored blocks could not be
            // read.
            String shown = select(game, id);
            assertTrue(shown.contains("This build isn't loaded and its stored blocks couldn't be read."), shown);
        }
    }

    @Test
    void liveTelemetryMatchesTheBakedPartsAndFollowsAMove() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            String[] ids = ragdoll(game);
            game.run("/sablecleanup", "tick 5");
            select(game, "+Ragdoll: player");
            ViewedSubLevel view = inspect(game);
            // Cleared after the bake so only samples sent after "live" is clicked are checked.
            samples.clear();
            game.run("click live", "tick 10");
            assertFalse(samples.isEmpty());
            LiveSample sample = samples.get(samples.size() - 1);
            assertEquals(ids[0], sample.subLevelId().toString());
            // Same keys as the bake, so the view retransforms its parts instead of asking again.
            Map<String, Matrix4fc> poses = sample.parts();
            // The live sample must carry the same part keys as the bake.
            assertEquals(view.parts().stream().map(ViewedSubLevel.Part::key).collect(java.util.stream.Collectors.toSet()), poses.keySet());
            for (ViewedSubLevel.Part part : view.parts()) {
                // Each live pose must equal that part's baked to-root matrix within 1e-4.
                assertTrue(new Matrix4f(poses.get(part.key())).equals(part.toRoot(), 1e-4f), part.key() + ": " + poses.get(part.key()));
            }

            Vector3f before = translation(poses.get(ids[1]));
            // Moves the arm about one block further along z; the latest sample must show its
            // translation increased by more than 0.5.
            String moved = game.run("move " + ids[1].substring(0, 8) + " 2.5 64.5 13.5", "tick 10");
            assertTrue(moved.contains("moved"), moved);
            Vector3f after = translation(samples.get(samples.size() - 1).parts().get(ids[1]));
            // A move still sends poses for both parts.
            assertEquals(2, samples.get(samples.size() - 1).parts().size());
            assertTrue(after.z > before.z + 0.5f, before + " -> " + after);
        }
    }

    @Test
    void aCreateContraptionInsideIsItsOwnJointedPartKeyedAlikeInTheBakeAndTelemetry() throws Exception {
        try (HostHarness game = new HostHarness(dir.resolve("world"))) {
            // Three stone blocks in a row along x, from 2 to 4.
            String id = assemble(game, "/fill 2 64 10 4 64 10 stone", "assemble 2 64 10 4 64 10");
            ServerLevel level = ServerLifecycleHooks.getCurrentServer().overworld();
            SubLevel build = SubLevelContainer.getContainer(level).getAllSubLevels().stream()
                    .filter(s -> s.getUniqueId().toString().equals(id)).findFirst().orElseThrow();
            // The plot's bounding box gives the build's block coordinates, and the contraption is
            // summoned on the middle block at minX + 1.
            BoundingBox3ic plot = build.getPlot().getBoundingBox();
            // The bearing's contraption takes the middle block; the build keeps its two ends.
            assertTrue(game.run("/summon create:stationary_contraption " + (plot.minX() + 1) + " " + plot.minY() + " " + plot.minZ(),
                    "tick", "/sablecleanup", "tick 5").contains("Summoned new"));
            // The first entity of the contraption type is taken as the one just summoned.
            Entity contraption = level.getAllEntities().stream()
                    .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals("create:stationary_contraption"))
                    .findFirst().orElseThrow();
            select(game, id.substring(0, 8));
            ViewedSubLevel view = inspect(game);
            // The contraption's part key is "c:" followed by its entity UUID, listed after the
            // build's own key.
            assertEquals(List.of(id, "c:" + contraption.getUUID()), view.parts().stream().map(ViewedSubLevel.Part::key).toList());
            ViewedSubLevel.Part part = view.parts().get(1);
            assertEquals(1, part.blocks().size());
            assertEquals(2, view.parts().get(0).blocks().size());
            // The contraption's block sits one along x from the build's corner, so its part is
            // shifted by (1, 0, 0).
            assertTrue(translation(part.toRoot()).equals(new Vector3f(1, 0, 0), 1e-4f), part.toRoot().toString());
            // Turning about y on the bearing below: the pivot is the bottom face's centre, in the build's frame.
            assertEquals(new ViewedSubLevel.Joint(id, new Vector3f(1.5f, 0, 0.5f), new Vector3f(0, 1, 0), false), part.joint());

            samples.clear();
            game.run("click live", "tick 10");
            Map<String, Matrix4fc> poses = samples.get(samples.size() - 1).parts();
            // Telemetry uses the same two keys as the bake, including the contraption's.
            assertEquals(Set.of(id, part.key()), poses.keySet());
            assertTrue(new Matrix4f(poses.get(part.key())).equals(part.toRoot(), 1e-4f), poses.toString());
        }
    }
}
