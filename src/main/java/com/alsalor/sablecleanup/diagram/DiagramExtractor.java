package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.actions.SubLevelGroups;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.network.LevelIds;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.unloaded.StoredSubLevelReader;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server side of the Builds screen's 3D view: turns a sub-level (with the builds that belong with
 * it) into template parts placed in the root's frame. Loaded builds are read from their plots each
 * time; an unloaded build is read once from Sable's storage and its view kept until it loads or
 * goes away.
 *
 * <p>The root frame is the root's plot with {@link #origin} at 0,0,0, so the root part's own
 * transform is the identity and its local grid is the root grid.
 */
public final class DiagramExtractor {

    /** Decoded stored views kept at once; the oldest one used goes first. */
    private static final int STORED_VIEWS = 8;

    /** One stored build's view, ready to send: its gzipped template and its bounding-box volume. */
    private record StoredView(byte[] compressedTemplate, long volume) {}

    /**
     * Access order (true) makes get() count as a use, so the least recently used view goes first.
     */
    private static final Map<UUID, StoredView> STORED = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, StoredView> eldest) {
            // Checked after each put, so at most STORED_VIEWS views are ever kept.
            return size() > STORED_VIEWS;
        }
    };

    /**
     * One part as placed in the root's frame: {@code toRoot} maps the part's template grid to the
     * root grid. {@code template} is null and {@code joint} empty when blocks weren't asked for;
     * {@code jointParent} is "" when the part has no joint.
     */
    record Placement(String key, Matrix4d toRoot, CompoundTag template, String jointParent, List<Float> joint) {}

    private DiagramExtractor() {}

    // ---------- requests ----------

    /** Answers one diagram request with the data, a too-large notice or the reason it failed. */
    static void handle(ServerPlayer player, DiagramRequestPayload request) {
        UUID id = request.subLevelId();
        // May run inside the server tick (a deferred request), so nothing thrown here escapes.
        try {
            // Only already loaded levels are matched, so an unknown id simply fails.
            ServerLevel level = LevelIds.find(player.server, request.levelId());
            if (level == null) {
                fail(player, id, "The dimension " + request.levelId() + " isn't loaded.");
                return;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                fail(player, id, "There are no sub-levels in " + request.levelId() + ".");
                return;
            }
            SubLevel root = container.getSubLevel(id);
            // A removed sub-level is treated as unloaded and read from storage instead.
            if (root != null && !root.isRemoved()) {
                sendLoaded(player, level, container, root, request.force());
            } else {
                sendStored(player, level, container, id, request.force());
            }
        } catch (RuntimeException | LinkageError e) {
            SableCleanupTools.LOGGER.warn("Couldn't build the 3D view of sub-level {}", id, e);
            fail(player, id, "The server couldn't build this view (" + e.getClass().getSimpleName()
                    + "); see the server log.");
        }
    }

    private static void sendLoaded(ServerPlayer player, ServerLevel level, SubLevelContainer container,
                                   SubLevel root, boolean force) {
        UUID id = root.getUniqueId();
        List<SubLevel> parts = partsToRender(container, root);
        // The sum of every part's bounding box, taken before any blocks are read. Example: two
        // 10×10×10 parts give 2000.
        long volume = 0;
        for (SubLevel part : parts) {
            volume += volume(part.getPlot().getBoundingBox());
        }
        if (tooLarge(player, id, volume, force)) {
            return;
        }
        long t0 = Perf.start();
        Map<String, SubLevel> subLevelsByKey = new HashMap<>();
        double mass = 0;
        for (SubLevel part : parts) {
            subLevelsByKey.put(keyOf(part), part);
            if (part instanceof ServerSubLevel ssl) {
                mass += ssl.getMassTracker().getMass();
            }
        }
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        List<DiagramDataPayload.Part> out = new ArrayList<>();
        for (Placement placement : placements(level, parts, root, true)) {
            SubLevel subLevel = subLevelsByKey.get(placement.key());
            // Each sub-level's own blocks feed its row in the list (contraptions have no row).
            if (subLevel != null) {
                recordSizeDetails(locations, subLevel.getUniqueId(), placement.template());
            }
            // Any one part over the byte cap refuses the whole view with the hard notice; parts
            // built so far are dropped.
            byte[] compressed = compress(placement.template());
            if (compressed.length > DiagramDataPayload.MAX_PART_NBT_BYTES) {
                PayloadHandling.send(player, new DiagramTooLargePayload(id, volume, true));
                return;
            }
            out.add(new DiagramDataPayload.Part(placement.key(), compressed, floats(placement.toRoot()),
                    placement.jointParent(), placement.joint()));
        }
        List<List<Float>> ropes = ropesInRootFrame(root, parts);
        Perf.log("diagram: build loaded view", t0, out.size() + " parts, " + ropes.size() + " ropes");
        // The volume goes along with the data, for the size check on the sending side.
        DiagramDataPayload.send(player, new DiagramDataPayload(id, out, ropes, mass), volume);
    }

    private static void sendStored(ServerPlayer player, ServerLevel level, ServerSubLevelContainer container,
                                   UUID id, boolean force) {
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        SubLevelLocationData.Location location = locations.get(id).orElse(null);
        StoredView view = STORED.get(id);
        if (view == null) {
            // A recorded size lets a huge build be turned away before its storage is read.
            if (location != null && location.sizeX() != 0
                    && tooLarge(player, id, (long) location.sizeX() * location.sizeY() * location.sizeZ(), force)) {
                return;
            }
            SubLevelData data = StoredSubLevelReader.find(container, id, locations);
            if (data == null) {
                fail(player, id, "This build isn't loaded and wasn't found in Sable's storage.");
                return;
            }
            CompoundTag template = StoredSubLevelReader.toTemplate(data);
            if (template == null) {
                fail(player, id, "This build isn't loaded and its stored blocks couldn't be read.");
                return;
            }
            // Recorded so that later requests for this build can be turned away before storage is
            // read.
            recordSizeDetails(locations, id, template);
            ListTag size = template.getList("size", Tag.TAG_INT);
            // Volume comes from the template's size, multiplied in long as above.
            view = new StoredView(compress(template),
                    (long) size.getInt(0) * size.getInt(1) * size.getInt(2));
            // Kept before the size checks, so a forced retry after a warning doesn't read storage
            // again.
            STORED.put(id, view);
        }
        // Checked again because a cached view, or a build with no recorded size, skipped the early
        // check.
        if (tooLarge(player, id, view.volume(), force)) {
            return;
        }
        if (view.compressedTemplate().length > DiagramDataPayload.MAX_PART_NBT_BYTES) {
            PayloadHandling.send(player, new DiagramTooLargePayload(id, view.volume(), true));
            return;
        }
        double mass = location != null ? location.mass() : 0.0;
        // A stored build is its own root, with no pose, so its transform is the identity.
        DiagramDataPayload.Part part = new DiagramDataPayload.Part(id.toString(), view.compressedTemplate(),
                floats(new Matrix4d()), "", List.of());
        DiagramDataPayload.send(player, new DiagramDataPayload(id, List.of(part), List.of(), mass), view.volume());
    }

    /** Sends the too-large notice when {@code volume} is over the hard cap, or over the warning
     *  size on a request that wasn't forced. */
    private static boolean tooLarge(ServerPlayer player, UUID id, long volume, boolean force) {
        // The hard cap applies even to a forced request.
        if (volume > SableLimits.MAX_RENDER_BLOCKS.get()) {
            PayloadHandling.send(player, new DiagramTooLargePayload(id, volume, true));
            return true;
        }
        // Only this check is skipped by force; the false flag marks the notice as one that forcing
        // gets past.
        if (!force && volume > SableLimits.RENDER_WARNING_BLOCKS.get()) {
            PayloadHandling.send(player, new DiagramTooLargePayload(id, volume, false));
            return true;
        }
        return false;
    }

    private static void fail(ServerPlayer player, UUID id, String reason) {
        PayloadHandling.send(player, new DiagramFailedPayload(id, reason));
    }

    /** Drops the kept view of a stored build, e.g. when it loads or is forgotten. */
    public static void forgetStoredView(UUID id) {
        STORED.remove(id);
    }

    // ---------- parts and placements ----------

    /** The root first, then every build grouped with it. */
    static List<SubLevel> partsToRender(SubLevelContainer container, SubLevel root) {
        return SubLevelGroups.family(container, root);
    }

    /**
     * Every sub-level of {@code parts} and every Create contraption in their plots, placed in the
     * root's frame, at most {@link DiagramDataPayload#MAX_PARTS}. With {@code withBlocks} each
     * placement also carries its template and a contraption its joint.
     */
    static List<Placement> placements(ServerLevel level, List<SubLevel> parts, SubLevel root, boolean withBlocks) {
        Matrix4d worldToRoot = worldToRoot(root);
        List<Placement> out = new ArrayList<>();
        for (SubLevel part : parts) {
            // Checked before each sub-level and each contraption; anything past MAX_PARTS is left
            // out without notice.
            if (out.size() >= DiagramDataPayload.MAX_PARTS) {
                break;
            }
            BoundingBox3ic bounds = part.getPlot().getBoundingBox();
            BlockPos min = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
            // The root maps exactly (its origin is its bounds' minimum), so its transform is the
            // identity with no rounding from the pose inverse.
            Matrix4d plotToRoot = part == root
                    ? new Matrix4d().translation(-min.getX(), -min.getY(), -min.getZ())
                    : new Matrix4d(worldToRoot).mul(plotToWorld(part));
            String key = keyOf(part);
            // The template grid starts at min, so min is added back. For the root with min
            // (100,64,200): -100 + 100 = 0 on x, which gives the identity.
            out.add(new Placement(key, new Matrix4d(plotToRoot).translate(min.getX(), min.getY(), min.getZ()),
                    withBlocks ? template(level, bounds, min) : null, "", List.of()));
            for (CreateContraptionCapture.Captured captured
                    : CreateContraptionCapture.capture(level, bounds, withBlocks)) {
                if (out.size() >= DiagramDataPayload.MAX_PARTS) {
                    break;
                }
                // Contraption-local to plot, then plot to root.
                Matrix4d toRoot = new Matrix4d(plotToRoot).mul(captured.localToPlot());
                CreateContraptionCapture.Joint joint = captured.joint();
                if (joint == null) {
                    out.add(new Placement(captured.key(), toRoot, captured.templateNbt(), "", List.of()));
                    continue;
                }
                // The pivot comes in plot space; the parent's frame is its template grid, which
                // is the plot shifted by the bounds' minimum (no rotation, so the axis stays).
                out.add(new Placement(captured.key(), toRoot, captured.templateNbt(), key, List.of(
                        (float) (joint.pivot().x - min.getX()),
                        (float) (joint.pivot().y - min.getY()),
                        (float) (joint.pivot().z - min.getZ()),
                        (float) joint.axis().x, (float) joint.axis().y, (float) joint.axis().z,
                        joint.slider() ? 1.0f : 0.0f)));
            }
        }
        return out;
    }

    /** Every rope strand on the parts, as x, y, z per point in the root's frame; capped to what
     *  the payloads carry. */
    static List<List<Float>> ropesInRootFrame(SubLevel root, List<SubLevel> parts) {
        // Insertion order keeps the strands in capture order, so the same strands survive the
        // MAX_ROPES cap each time.
        Map<Object, List<Vector3dc>> strands = new LinkedHashMap<>();
        for (SubLevel part : parts) {
            RopeCapture.capture(part, strands);
        }
        if (strands.isEmpty()) {
            return List.of();
        }
        Matrix4d worldToRoot = worldToRoot(root);
        // Three floats per point.
        int maxPoints = DiagramDataPayload.MAX_ROPE_FLOATS / 3;
        List<List<Float>> ropes = new ArrayList<>();
        Vector3d p = new Vector3d();
        for (List<Vector3dc> points : strands.values()) {
            if (ropes.size() >= DiagramDataPayload.MAX_ROPES) {
                break;
            }
            int n = Math.min(points.size(), maxPoints);
            List<Float> flat = new ArrayList<>(n * 3);
            for (int i = 0; i < n; i++) {
                // A longer strand is thinned evenly, keeping both of its ends.
                Vector3dc point = points.size() <= maxPoints ? points.get(i)
                        : points.get((int) ((long) i * (points.size() - 1) / (maxPoints - 1)));
                // p is reused: transformPosition writes the result back into it.
                worldToRoot.transformPosition(p.set(point));
                flat.add((float) p.x);
                flat.add((float) p.y);
                flat.add((float) p.z);
            }
            ropes.add(flat);
        }
        return ropes;
    }

    /** The plot point the root frame starts at: the lowest corner of the plot's bounds. */
    static BlockPos origin(SubLevel subLevel) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        return new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
    }

    // ---------- helpers ----------

    private static String keyOf(SubLevel subLevel) {
        return subLevel.getUniqueId().toString();
    }

    /** Plot to world through the pose: scale and rotate about the rotation point, then move to the position. */
    private static Matrix4d plotToWorld(SubLevel subLevel) {
        Pose3dc pose = subLevel.logicalPose();
        Vector3dc pivot = pose.rotationPoint();
        // Read right to left: shift by the negated rotation point, scale, rotate, then move to the
        // position.
        return new Matrix4d().translation(pose.position()).rotate(pose.orientation()).scale(pose.scale())
                .translate(-pivot.x(), -pivot.y(), -pivot.z());
    }

    private static Matrix4d worldToRoot(SubLevel root) {
        BlockPos origin = origin(root);
        return new Matrix4d().translation(-origin.getX(), -origin.getY(), -origin.getZ())
                .mul(plotToWorld(root).invertAffine());
    }

    /** The plot's blocks (air left out) as structure-template NBT. */
    private static CompoundTag template(ServerLevel level, BoundingBox3ic bounds, BlockPos min) {
        StructureTemplate template = new StructureTemplate();
        // An inverted box gives a zero size. false leaves entities out, and AIR is the block that
        // is skipped.
        template.fillFromWorld(level, min, new Vec3i(
                        Math.max(0, bounds.maxX() - bounds.minX() + 1),
                        Math.max(0, bounds.maxY() - bounds.minY() + 1),
                        Math.max(0, bounds.maxZ() - bounds.minZ() + 1)),
                false, Blocks.AIR);
        return template.save(new CompoundTag());
    }

    private static long volume(BoundingBox3ic bounds) {
        // Inclusive bounds; an empty (inverted) box counts as nothing.
        long x = Math.max(0, bounds.maxX() - bounds.minX() + 1);
        long y = Math.max(0, bounds.maxY() - bounds.minY() + 1);
        long z = Math.max(0, bounds.maxZ() - bounds.minZ() + 1);
        // Multiplied in long, so large plots don't overflow.
        return x * y * z;
    }

    /**
     * Block count and a hash of how many of each block type there are, which the list compares to
     * find identical builds. Block names only, no states, so a turned copy hashes the same; never
     * 0, which means unknown.
     */
    private static void recordSizeDetails(SubLevelLocationData locations, UUID id, CompoundTag template) {
        ListTag palette = template.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = template.getList("blocks", Tag.TAG_COMPOUND);
        // Counts per palette index; a state index outside the palette is ignored.
        int[] perState = new int[palette.size()];
        for (Tag entry : blocks) {
            int state = ((CompoundTag) entry).getInt("state");
            if (state >= 0 && state < perState.length) {
                perState[state]++;
            }
        }
        // Sorted by name, so the hash doesn't depend on palette order. States of the same block
        // are merged here.
        Map<String, Integer> perBlock = new TreeMap<>();
        for (int i = 0; i < perState.length; i++) {
            if (perState[i] > 0) {
                perBlock.merge(palette.getCompound(i).getString("Name"), perState[i], Integer::sum);
            }
        }
        long hash = 1125899906842597L;
        for (Map.Entry<String, Integer> e : perBlock.entrySet()) {
            // Each block name's hash and then its count are folded in, in name order.
            hash = 31 * (31 * hash + e.getKey().hashCode()) + e.getValue();
        }
        // A hash of 0 is stored as 1, because 0 means unknown.
        locations.recordSizeDetails(id, blocks.size(), hash != 0 ? hash : 1);
    }

    /** Gzip-compressed NBT, as the client reads it back. */
    private static byte[] compress(CompoundTag tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(tag, out);
        } catch (IOException e) {
            // Rethrown unchecked, so handle's RuntimeException catch reports it to the player.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The 16 entries, column-major. */
    private static List<Float> floats(Matrix4d m) {
        // JOML writes the matrix column-major into the array.
        float[] values = m.get(new float[16]);
        List<Float> out = new ArrayList<>(16);
        for (float v : values) {
            out.add(v);
        }
        return out;
    }
}
