// Stand-in for the physics add-on's assembly helper (not served by any registry).
package dev.ryanhcode.sable.api;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Assembly moves world blocks into a new sub-level's plot; the move helpers move blocks by a quarter-turn
 * transform (disassembly).
 */
public class SubLevelAssemblyHelper {
    /** Set by the loader stand-in when a mixin wraps assembleBlocks: gets the call's arguments and the original. */
    public static volatile BiFunction<Object[], Operation<ServerSubLevel>, ServerSubLevel> assembleBlocksWrapper;

    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks,
                                                BoundingBox3ic bounds) {
        BiFunction<Object[], Operation<ServerSubLevel>, ServerSubLevel> wrapper = assembleBlocksWrapper;
        if (wrapper == null) {
            return assemble(level, anchor, blocks, bounds);
        }
        return wrapper.apply(new Object[]{level, anchor, blocks, bounds}, args -> assemble((ServerLevel) args[0],
                (BlockPos) args[1], castBlocks(args[2]), (BoundingBox3ic) args[3]));
    }

    @SuppressWarnings("unchecked")
    private static Iterable<BlockPos> castBlocks(Object blocks) {
        return (Iterable<BlockPos>) blocks;
    }

    /** The anchor block lands on the plot's centre block; the pose puts every block back where it was. */
    private static ServerSubLevel assemble(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks,
                                           BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container.allocateNewSubLevel(UUID.randomUUID(), new Pose3d(), subLevel -> {
            BlockPos center = subLevel.getPlot().getCenterBlock();
            subLevel.logicalPose().position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
            subLevel.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
            AssemblyTransform transform = new AssemblyTransform(anchor, center, 0, Rotation.NONE, level);
            List<BlockPos> list = new ArrayList<>();
            for (BlockPos pos : blocks) {
                list.add(pos);
                subLevel.getPlot().newEmptyChunk(new ChunkPos(transform.apply(pos)));
            }
            moveBlocks(level, transform, list);
            subLevel.getMassTracker().update();
        });
    }

    /** Entities riding along are not moved by the stand-in. */
    public static void moveOtherStuff(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks,
                                      BoundingBox3ic bounds) {
    }

    /** Moves each block (and its block entity's saved data) to {@code transform.apply(pos)}, leaving air behind. */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        List<BlockPos> from = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        List<CompoundTag> data = new ArrayList<>();
        for (BlockPos pos : blocks) {
            from.add(pos);
            states.add(level.getBlockState(pos));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            data.add(blockEntity != null ? blockEntity.saveWithFullMetadata(level.registryAccess()) : null);
        }
        for (BlockPos pos : from) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            level.removeBlockEntity(pos);
        }
        for (int i = 0; i < from.size(); i++) {
            BlockPos to = transform.apply(from.get(i));
            level.setBlock(to, states.get(i), 3);
            BlockEntity moved = data.get(i) != null
                    ? BlockEntity.loadStatic(to, states.get(i), data.get(i), level.registryAccess()) : null;
            if (moved != null) {
                level.setBlockEntity(moved);
            }
        }
        SubLevelContainer.getContainer(level).getAllSubLevels().forEach(subLevel -> subLevel.getPlot().markChanged());
    }

    /** The stand-in keeps no tracking points. */
    public static void moveTrackingPoints(ServerLevel level, BoundingBox3ic bounds, ServerSubLevel target,
                                          AssemblyTransform transform) {
    }

    /** Maps a block by: offset from {@code anchor}, turned {@code angle} counter-clockwise quarter turns about Y,
     *  added to {@code goal}. */
    public static class AssemblyTransform {
        private final BlockPos anchor;
        private final BlockPos goal;
        private final int angle;

        public AssemblyTransform(BlockPos anchor, BlockPos goal, int angle, Rotation rotation, ServerLevel level) {
            this.anchor = anchor;
            this.goal = goal;
            this.angle = Math.floorMod(angle, 4);
        }

        public BlockPos apply(BlockPos pos) {
            int x = pos.getX() - anchor.getX();
            int z = pos.getZ() - anchor.getZ();
            for (int i = 0; i < angle; i++) {
                int turned = z;
                z = -x;
                x = turned;
            }
            return new BlockPos(goal.getX() + x, goal.getY() + pos.getY() - anchor.getY(), goal.getZ() + z);
        }
    }
}
