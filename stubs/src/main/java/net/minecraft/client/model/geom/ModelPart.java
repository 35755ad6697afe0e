// Stand-in for the game's ModelPart (not served by any registry): pose fields and a visible flag;
// rendering is a no-op.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;

    /**
     * Draws nothing here, unlike the game's ModelPart.
     */
    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
    }
}
