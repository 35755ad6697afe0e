// Stand-in for Create's Contraption (Create is not served by any registry): the blocks a contraption carries, by position relative to its anchor.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class Contraption {
    public BlockPos anchor;
    private final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();

    /** Takes the block at {@code anchor} out of the level, as an assembling bearing takes the block it faces. */
    public void assemble(Level level, BlockPos anchor) {
        this.anchor = anchor;
        BlockState state = level.getBlockState(anchor);
        if (state.isAir()) return;
        // Only the anchor block is taken; Create's contraptions gather all attached blocks.
        blocks.put(BlockPos.ZERO, new StructureBlockInfo(BlockPos.ZERO, state, null));
        level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 2);
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
