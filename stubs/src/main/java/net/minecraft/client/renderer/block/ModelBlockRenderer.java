// Stand-in for the game's ModelBlockRenderer (not served by any registry): puts a model's quads into a
// vertex consumer (flat shading, full light).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    private static final Direction[] SIDES_AND_NULL = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null
    };

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                               PoseStack pose, VertexConsumer out, boolean checkSides, RandomSource random, long seed,
                               int overlay, ModelData data, RenderType renderType) {
        // Always takes the flat path, while the game uses ambient occlusion when the model and
        // state allow it.
        tesselateWithoutAO(level, model, state, pos, pose, out, checkSides, random, seed, overlay, data, renderType);
    }

    public void tesselateWithoutAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                                   PoseStack pose, VertexConsumer out, boolean checkSides, RandomSource random,
                                   long seed, int overlay, ModelData data, RenderType renderType) {
        // Draws every side without neighbour culling, at full light and in white, where the game
        // skips hidden faces when checkSides is set, reads light from the level and applies tint.
        for (Direction side : SIDES_AND_NULL) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
                out.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, LightTexture.FULL_BRIGHT, overlay);
            }
        }
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer out, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay, ModelData data, RenderType renderType) {
        for (Direction side : SIDES_AND_NULL) {
            for (BakedQuad quad : model.getQuads(state, side, RandomSource.create(42L), data, renderType)) {
                out.putBulkData(pose, quad, r, g, b, 1f, light, overlay);
            }
        }
    }
}
