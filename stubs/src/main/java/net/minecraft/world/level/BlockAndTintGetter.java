// Stand-in for the game's BlockAndTintGetter (not served by any registry): read access to blocks, light and tint.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public interface BlockAndTintGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    int getHeight();

    int getMinBuildHeight();

    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver colorResolver);

    /**
     * Always 15 here, and raw brightness is simply 15 minus amount; the game reads both from the
     * light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return 15;
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        return Math.max(0, 15 - amount);
    }
}
