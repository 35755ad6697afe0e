package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.compat.AeronauticsCompat;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.lifetime.SubLevelLifetimeData;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * "Disassemble" a sub-level: move its blocks back into the world and remove
 * the sub-level.
 *
 * The blocks are placed UPRIGHT: the sub-level's yaw is snapped to the nearest
 * 90-degree turn and any pitch/roll is dropped before placing. Without Create
 * Aeronautics, Sable's own assembly helper moves the blocks; with it, its
 * {@code disassembleSubLevel} is called reflectively instead.
 *
 * <p>Before anything moves, the action is refused if any block would land outside
 * the world (above/below the build limit or beyond the world border), and - unless
 * forced, and only while the destination-protection rule is on - if any destination
 * is already occupied.
 */
public final class SubLevelDisassembler {

    private SubLevelDisassembler() {}

    /** How many rounds of bearing stops we try before giving up. */
    private static final int MAX_BEARING_DEPTH = 32;
    /**
     * Ticks a just-loaded sub-level is held for a disassemble, enough for the rounds of bearing
     * stops to finish.
     */
    public static final int FOLD_HOLD_TICKS = 34;

    /** Stops every swivel bearing under {@code subLevel}, deepest first, then disassembles it.
     *  If there are bearings to stop, the work continues on later server ticks and this
     *  returns false; {@code report} (if non-null) hears "started ...", then
     *  "disassembled" or "failed" later. */
    public static boolean disassembleWithChildren(CommandSourceStack actor, ServerLevel level,
                                                  SubLevelContainer container, SubLevel subLevel,
                                                  boolean force, Consumer<String> report) {
        // A booted sub-level is locked for moderation.
        if (SubLevelModerationFlags.getOrCreate(level).isBooted(subLevel.getUniqueId())) {
            actor.sendSystemMessage(Component.literal(
                    "Can't disassemble: this sub-level is booted (locked for moderation). Un-boot it first."));
            return false;
        }
        // One safeguarded or booted member anywhere in the family refuses the lot.
        SubLevelGroups.BearingTree tree = SubLevelGroups.bearingTreeUnder(container, subLevel);
        SubLevelModerationFlags familyFlags = SubLevelModerationFlags.getOrCreate(level);
        for (SubLevel d : tree.descendants()) {
            if (familyFlags.isSafeguarded(d.getUniqueId()) || familyFlags.isBooted(d.getUniqueId())) {
                actor.sendSystemMessage(Component.literal(
                        "Can't disassemble: an attached sub-level (" + ActionLog.Target.of(level, d).label()
                        + ") is safeguarded or booted. Remove that first."));
                return false;
            }
        }
        // Anything attached by some means other than this sub-level's own bearing tree
        // (a parent's bearing, a rope, spring or docking connector) would be orphaned.
        Collection<SubLevel> otherAttachments = SubLevelAttachmentCheck.findAttached(container, subLevel);
        otherAttachments.removeAll(tree.descendants());
        if (!otherAttachments.isEmpty()) {
            actor.sendSystemMessage(Component.literal(
                    "Can't disassemble: " + otherAttachments.size() + " other sub-level(s) are connected to this one by something "
                    + "other than one of its own swivel bearings (e.g. its parent's bearing, a rope, spring or docking "
                    + "connector). Disassemble from the top of the family, or detach them first."));
            return false;
        }
        // Refuse before any bearing is stopped, so nothing changes on a refusal.
        if (refuseOutsideWorld(actor, level, uprightTransform(level, subLevel),
                gatherBlocks(level, subLevel.getPlot().getBoundingBox()))) {
            return false;
        }
        // No bearings under this sub-level, so it disassembles at once and the result is final on
        // this tick.
        if (tree.leaves().isEmpty()) {
            return disassemble(actor, level, container, subLevel, force);
        }
        // Checked here as well as in disassemble, because once bearings start stopping the change
        // can't be undone by a later refusal.
        BlockPos blockedAt = force ? null : blockedDestination(level, subLevel);
        if (blockedAt != null) {
            sendOccupied(actor, blockedAt);
            return false;
        }
        actor.sendSystemMessage(Component.literal(
                "Stopping " + tree.descendants().size() + " child bearing(s), deepest first..."));
        // A no-op sink lets the continuation report without null checks.
        Consumer<String> sink = report != null ? report : s -> { };
        sink.accept("started (folding " + tree.descendants().size() + " rotors)");
        // Each round of the continuation uses one unit of depth, so it ends after at most
        // MAX_BEARING_DEPTH ticks.
        foldLeavesThenContinue(actor, level, container, subLevel.getUniqueId(), tree.leaves(), MAX_BEARING_DEPTH, force, sink);
        // The completion message comes from the continuation, on a later tick.
        return false;
    }

    /**
     * Stops every leaf bearing (newest held sub-level first), then on the next tick
     * re-derives the tree and either recurses on the new leaves or, once none are
     * left, disassembles the sub-level.
     */
    private static void foldLeavesThenContinue(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
                                               UUID id, List<SubLevelGroups.Bearing> leaves, int depthLeft,
                                               boolean force, Consumer<String> report) {
        // Depth reached zero: bearings stopped in earlier rounds stay stopped, but the sub-level
        // itself is left in place.
        if (depthLeft == 0) {
            actor.sendSystemMessage(Component.literal("Gave up: child bearings still "
                    + "hadn't all stopped after " + MAX_BEARING_DEPTH + " ticks. Stopped partway; nothing was "
                    + "destroyed - check the remaining bearings by hand."));
            report.accept("failed");
            return;
        }
        SubLevelLifetimeData lifetimes = SubLevelLifetimeData.getOrCreate(level);
        List<SubLevelGroups.Bearing> ordered = new ArrayList<>(leaves);
        // Newest held sub-level first: larger getOrRecordCreatedAt values sort to the front. For
        // example, creation times 100, 250 and 180 are handled in the order 250, 180, 100.
        ordered.sort(Comparator.comparingLong((SubLevelGroups.Bearing b) ->
                lifetimes.getOrRecordCreatedAt(b.held().getUniqueId())).reversed());
        for (SubLevelGroups.Bearing bearing : ordered) {
            try {
                // Looked up on the runtime class so there is no compile-time dependency on the
                // bearing type. Any reflective failure stops the whole round.
                bearing.blockEntity().getClass().getMethod("disassemble").invoke(bearing.blockEntity());
            } catch (ReflectiveOperationException e) {
                SableCleanupTools.LOGGER.error("Couldn't stop swivel bearing holding {}", bearing.held().getUniqueId(), e);
                actor.sendSystemMessage(Component.literal("Couldn't stop a swivel bearing - see "
                        + "server log. Stopped partway; nothing was destroyed."));
                report.accept("failed");
                return;
            }
        }
        // Give the stopped bearings a tick to settle, then re-derive the tree.
        SubLevelGroups.invalidate();
        MinecraftServer server = level.getServer();
        // Runs on the next server tick and looks the sub-level up again by id, because the object
        // held now may have been removed by then.
        server.tell(new TickTask(server.getTickCount() + 1, () -> {
            SubLevelGroups.invalidate();
            SubLevel subLevel = container.getSubLevel(id);
            if (subLevel == null) {
                actor.sendSystemMessage(Component.literal("The sub-level unloaded or vanished "
                        + "while its bearings were being stopped."));
                report.accept("failed");
                return;
            }
            List<SubLevelGroups.Bearing> next = SubLevelGroups.bearingTreeUnder(container, subLevel).leaves();
            if (next.isEmpty()) {
                report.accept(disassemble(actor, level, container, subLevel, force) ? "disassembled" : "failed");
            } else {
                // Some bearings were exposed only after their children stopped; handle that next
                // layer with one less round to spare.
                foldLeavesThenContinue(actor, level, container, id, next, depthLeft - 1, force, report);
            }
        }));
    }

    /** Runs the pre-flight checks, moves the blocks back into the world upright, then removes the sub-level. */
    public static boolean disassemble(CommandSourceStack actor, ServerLevel level,
                                       SubLevelContainer container, SubLevel subLevel,
                                       boolean force) {
        // A booted sub-level is locked for moderation.
        if (SubLevelModerationFlags.getOrCreate(level).isBooted(subLevel.getUniqueId())) {
            actor.sendSystemMessage(Component.literal(
                    "Can't disassemble: this sub-level is booted (locked for moderation). Un-boot it first."));
            return false;
        }
        // Anything still attached to this sub-level blocks the disassemble rather than being orphaned.
        Collection<SubLevel> attached = SubLevelAttachmentCheck.findAttached(container, subLevel);
        // Unlike disassembleWithChildren, this refuses any attachment at all, including its own
        // bearing children.
        if (!attached.isEmpty()) {
            actor.sendSystemMessage(Component.literal("Can't disassemble: " + attached.size()
                    + " other sub-level(s) are physically attached to this one (e.g. a propeller or "
                    + "turret) - disassembling would orphan and destroy them too. Detach them first."));
            return false;
        }
        Method simDisassemble = AeronauticsCompat.DISASSEMBLE;
        BoundingBox3ic plotBounds = subLevel.getPlot().getBoundingBox();

        // Without Aeronautics' disassembler, active Create contraptions inside the plot
        // would be destroyed with the sub-level, so refuse.
        if (simDisassemble == null) {
            List<Entity> hazards = SubLevelEntityHazardCheck.findHazards(level, plotBounds);
            if (!hazards.isEmpty()) {
                actor.sendSystemMessage(Component.literal("Can't disassemble: " + hazards.size()
                        + " active Create contraption(s) (e.g. a spinning propeller bearing or windmill)"
                        + " are inside this sub-level - disassembling would destroy them. Stop/retract"
                        + " them first."));
                return false;
            }
        }

        long perfStart = Perf.start();
        List<BlockPos> blocks = gatherBlocks(level, plotBounds);
        Perf.log("disassemble: scan plot", perfStart, blocks.size() + " blocks");
        // A plot with only air has nothing to move, so the sub-level is kept rather than removed
        // empty.
        if (blocks.isEmpty()) {
            actor.sendSystemMessage(Component.literal("That sub-level has no blocks to disassemble."));
            return false;
        }

        Pose3dc pose = subLevel.logicalPose();
        Rotation rotation = snapYawRotation(pose);
        int angle = ccwQuarterTurns(rotation);
        BlockPos anchorPos = subLevel.getPlot().getCenterBlock();
        // The goal must come from the same snapped angle the transform uses, or the anchor and the
        // rest of the blocks would disagree.
        BlockPos goal = uprightGoal(pose, anchorPos, angle);
        SubLevelAssemblyHelper.AssemblyTransform transform =
                new SubLevelAssemblyHelper.AssemblyTransform(anchorPos, goal, angle, rotation, level);

        // Blocks landing outside this world would be lost.
        perfStart = Perf.start();
        // Checked before the destination scan because blocks outside the world are refused even
        // with force.
        if (refuseOutsideWorld(actor, level, transform, blocks)) return false;

        // force skips only the occupancy check; the rule being off skips it too.
        BlockPos blockedAt = !force && SableRule.PROTECT_DISASSEMBLE_DESTINATION.enabled()
                ? findBlockedDestination(level, transform, blocks) : null;
        Perf.log("disassemble: check destination is clear", perfStart, null);
        if (blockedAt != null) {
            sendOccupied(actor, blockedAt);
            return false;
        }

        perfStart = Perf.start();
        // Uses raw nanoTime for the speed record, separate from the Perf timer.
        long placeStart = System.nanoTime();
        if (simDisassemble != null) {
            try {
                // The trailing true argument is passed through to Aeronautics' disassembleSubLevel
                // unchanged.
                simDisassemble.invoke(null, level, subLevel, anchorPos, goal, rotation, true);
            } catch (ReflectiveOperationException e) {
                SableCleanupTools.LOGGER.error("Simulated's disassembleSubLevel failed for {}", subLevel.getUniqueId(), e);
                actor.sendSystemMessage(Component.literal("Disassemble failed inside Create Aeronautics' disassembler - see server log."));
                return false;
            }
        } else {
            // Order matters: other stuff moves first, then blocks, then tracking points.
            SubLevelAssemblyHelper.moveOtherStuff(level, transform, blocks, plotBounds);
            SubLevelAssemblyHelper.moveBlocks(level, transform, blocks);
            SubLevelAssemblyHelper.moveTrackingPoints(level, plotBounds, null, transform);
        }
        DisassembleSpeed.get(level.getServer()).record(blocks.size(), System.nanoTime() - placeStart);
        Perf.log("disassemble: place blocks (" + (simDisassemble != null ? "Aeronautics" : "Sable") + ")", perfStart,
                null);

        perfStart = Perf.start();
        // Removed only after placement succeeded. A failed reflective call returns early, so the
        // sub-level is left in place.
        container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        Perf.log("disassemble: remove sub-level", perfStart, null);
        actor.sendSystemMessage(Component.literal("Disassembled back into the world at " + goal.toShortString() + "."));
        return true;
    }

    /** The first occupied destination of an upright disassemble, or null if clear or
     *  if the destination-protection rule is off. */
    private static BlockPos blockedDestination(ServerLevel level, SubLevel subLevel) {
        if (!SableRule.PROTECT_DISASSEMBLE_DESTINATION.enabled()) return null;
        // Rescans the whole plot. It has to match what disassemble will later check, because the
        // plot may change between ticks.
        return findBlockedDestination(level, uprightTransform(level, subLevel),
                gatherBlocks(level, subLevel.getPlot().getBoundingBox()));
    }

    // The same upright transform `disassemble` places with, for the pre-checks.
    private static SubLevelAssemblyHelper.AssemblyTransform uprightTransform(ServerLevel level, SubLevel subLevel) {
        Pose3dc pose = subLevel.logicalPose();
        Rotation rotation = snapYawRotation(pose);
        int angle = ccwQuarterTurns(rotation);
        BlockPos anchorPos = subLevel.getPlot().getCenterBlock();
        return new SubLevelAssemblyHelper.AssemblyTransform(anchorPos,
                uprightGoal(pose, anchorPos, angle), angle, rotation, level);
    }

    /** Refuse (and say why) a ship any of whose blocks would land above or below the build
     *  limit or outside the world border - they'd be lost, not placed. True = refused. */
    private static boolean refuseOutsideWorld(CommandSourceStack actor, ServerLevel level,
                                              SubLevelAssemblyHelper.AssemblyTransform transform,
                                              List<BlockPos> blocks) {
        for (BlockPos block : blocks) {
            BlockPos dest = transform.apply(block);
            // The max build height is exclusive and the min is inclusive, so Y equal to the max
            // counts as above the limit.
            String problem = dest.getY() >= level.getMaxBuildHeight()
                    ? "above this world's build limit (Y " + level.getMaxBuildHeight() + ")"
                    : dest.getY() < level.getMinBuildHeight()
                            ? "below this world's build limit (Y " + level.getMinBuildHeight() + ")"
                            : !level.getWorldBorder().isWithinBounds(dest) ? "outside the world border" : null;
            if (problem == null) continue;
            // Only the first bad block is reported; the scan stops there.
            actor.sendSystemMessage(Component.literal("Can't disassemble: blocks would land at "
                    + dest.toShortString() + ", " + problem
                    + ", and be lost. Move it back inside the world first (Move Here, or fly it there)."));
            return true;
        }
        return false;
    }

    private static void sendOccupied(CommandSourceStack actor, BlockPos blockedAt) {
        actor.sendSystemMessage(Component.literal("Can't disassemble: " + blockedAt.toShortString()
                + " in the world is already occupied. Clear the destination first, or turn off the \""
                + SableRule.PROTECT_DISASSEMBLE_DESTINATION.label
                + "\" rule (it is on here) in Rules."));
    }

    /**
     * Counter-clockwise quarter-turns (0-3) matching a clockwise {@link Rotation}.
     */
    static int ccwQuarterTurns(Rotation rotation) {
        // Turns a clockwise ordinal into counter-clockwise. NONE gives 0, CLOCKWISE_90 (1) gives
        // 3, CLOCKWISE_180 gives 2, and COUNTERCLOCKWISE_90 (3) gives 1.
        return (4 - rotation.ordinal()) % 4;
    }

    /**
     * The world position the plot's anchor block lands on: its offset from the ship's
     * rotation point, turned by {@code ccwQuarterTurns} about Y, added to the ship's
     * current position.
     */
    static BlockPos uprightGoal(Pose3dc pose, BlockPos anchorPos, int ccwQuarterTurns) {
        Vector3dc rp = pose.rotationPoint();
        Vector3dc pos = pose.position();
        // Uses the block centre, so the offset from the rotation point is taken from the middle of
        // the anchor.
        Vec3 goal = Vec3.atCenterOf(anchorPos).subtract(rp.x(), rp.y(), rp.z())
                .yRot((float) (ccwQuarterTurns * Math.PI / 2)).add(pos.x(), pos.y(), pos.z());
        // containing floors each coordinate, so a result like 3.5 lands in block 3.
        return BlockPos.containing(goal);
    }

    /** Total blocks across a group of sub-levels (each one's plot footprint). */
    public static int countBlocks(ServerLevel level, List<SubLevel> subLevels) {
        int count = 0;
        for (SubLevel subLevel : subLevels) {
            count += gatherBlocks(level, subLevel.getPlot().getBoundingBox()).size();
        }
        return count;
    }

    private static List<BlockPos> gatherBlocks(ServerLevel level, BoundingBox3ic bounds) {
        List<BlockPos> blocks = new ArrayList<>();
        // Bounds are inclusive on both ends. The loop visits every cell of the box, so cost grows
        // with plot volume, not block count.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).isAir()) blocks.add(pos);
                }
            }
        }
        return blocks;
    }

    private static BlockPos findBlockedDestination(ServerLevel level,
                                                   SubLevelAssemblyHelper.AssemblyTransform transform,
                                                   List<BlockPos> blocks) {
        for (BlockPos block : blocks) {
            BlockPos dest = transform.apply(block);
            // Any non-air block counts as occupied, including fluids and plants.
            if (!level.getBlockState(dest).isAir()) return dest;
        }
        return null;
    }

    /**
     * The rotation that best matches the ship's yaw: we take where the ship's +Z points,
     * drop the vertical part, and snap to the nearest horizontal direction.
     */
    static Rotation snapYawRotation(Pose3dc pose) {
        Vector3d worldSouth = new Vector3d(0, 0, 1);
        pose.orientation().transform(worldSouth);
        worldSouth.y = 0; // keep it horizontal
        // Ship pointing straight up or down: there is no horizontal part to align, so no turn is
        // applied.
        if (worldSouth.lengthSquared() < 1e-6) return Rotation.NONE; // ship pointing straight up/down: nothing planar to align
        worldSouth.normalize();

        // Nearest horizontal direction to the ship's +Z.
        Direction closest = Direction.SOUTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        // A strictly greater test means that on an exact tie at 45 degrees, the earlier direction
        // in this list wins.
        for (Direction candidate : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            double dot = worldSouth.x * candidate.getStepX() + worldSouth.z * candidate.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                closest = candidate;
            }
        }

        // Find the rotation that turns SOUTH into that direction.
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(Direction.SOUTH) == closest) return rotation;
        }
        // Not reached for a horizontal direction, since the four rotations cover all four.
        return Rotation.NONE;
    }
}
