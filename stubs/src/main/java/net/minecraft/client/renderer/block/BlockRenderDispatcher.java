// Stand-in for the game's BlockRenderDispatcher (not served by any registry): every block has the
// empty model, so block drawing emits nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /**
     * Returns the empty model for every state, where the game looks up the state's baked block
     * model.
     */
    public BakedModel getBlockModel(BlockState state) {
        return BakedModel.EMPTY;
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, RenderType renderType) {
        BakedModel model = getBlockModel(state);
        for (RenderType type : renderType != null ? java.util.List.of(renderType)
                : model.getRenderTypes(state, null, data)) {
            modelRenderer.renderModel(pose.last(), buffers.getBuffer(type), state, model, 1f, 1f, 1f, light, overlay,
                    data, type);
        }
    }
}
