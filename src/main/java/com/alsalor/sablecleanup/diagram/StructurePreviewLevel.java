/*
 * Presents a schematic's block list as a read-only world for preview rendering: the constructor
 * indexes blocks by position, and lookups answer from that index, with any position not in it
 * reading as air. Block entities are rebuilt from stored NBT on first request and kept for later
 * calls. Height, light engine, tint and (unless flat) shading come from the client's current
 * level, so that level must be loaded while the preview is in use. Brightness is fixed at full
 * light.
 */
package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.SableCleanupTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * A minimal {@link BlockAndTintGetter} over a schematic's blocks for preview rendering.
 * Block entities are rebuilt on demand from their stored NBT through
 * {@link BlockEntity#loadStatic} and cached.
 */
final class StructurePreviewLevel implements BlockAndTintGetter {
    private final Minecraft minecraft;
    private final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocksByPos;
    private final Map<BlockPos, BlockEntity> blockEntityCache = new HashMap<>();
    /** Flat lighting: no directional shading. */
    private final boolean flat;

    StructurePreviewLevel(List<StructureTemplate.StructureBlockInfo> blocks, Minecraft minecraft) {
        this(blocks, minecraft, false);
    }

    StructurePreviewLevel(List<StructureTemplate.StructureBlockInfo> blocks, Minecraft minecraft, boolean flat) {
        this.minecraft = minecraft;
        this.flat = flat;
        this.blocksByPos = new HashMap<>(blocks.size());
        // If two entries share a position, the later one replaces the earlier in the index.
        for (var info : blocks) blocksByPos.put(info.pos(), info);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // computeIfAbsent stores nothing when the loader returns null, so positions without NBT,
        // or whose rebuild failed, are tried again on every call.
        return blockEntityCache.computeIfAbsent(pos, this::loadBlockEntity);
    }

    private BlockEntity loadBlockEntity(BlockPos pos) {
        var info = blocksByPos.get(pos);
        if (info == null || info.nbt() == null) return null;

        try {
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, info.state(), info.nbt(), minecraft.level.registryAccess());
            // The rebuilt block entity is bound to the live client level, not to this preview.
            blockEntity.setLevel(minecraft.level);
            return blockEntity;
        } catch (Exception e) {
            // A failed rebuild is logged and yields null, so the caller sees no block entity at
            // that position.
            SableCleanupTools.LOGGER.warn("[sablecleanup] failed to reconstruct block entity for {}", info.state(), e);
            return null;
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        var info = blocksByPos.get(pos);
        return info != null ? info.state() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight() {
        return minecraft.level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return minecraft.level.getMinBuildHeight();
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Flat previews give 1.0 for every face; otherwise the live level's directional shading
        // applies.
        return flat ? 1.0f : minecraft.level.getShade(direction, shade);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return minecraft.level.getLightEngine();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Both light layers report full brightness everywhere, so the preview's lighting does not
        // depend on the world around the player.
        return 15;
    }

    @Override
    public int getRawBrightness(BlockPos pos, int amount) {
        // Subtracts the darkening from full light and clamps at zero: an amount of 4 gives 11, and
        // an amount of 20 gives 0.
        return Math.max(0, 15 - amount);
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
        return minecraft.level.getBlockTint(pos, colorResolver);
    }
}
