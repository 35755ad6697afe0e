// Stand-in for the game's ItemTransform (not served by any registry): a display transform (rotation in
// degrees, translation, scale), mirrored for the left hand.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    public void apply(boolean leftHand, PoseStack pose) {
        float m = leftHand ? -1f : 1f;
        pose.translate(m * translation.x, translation.y, translation.z);
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x),
                (float) Math.toRadians(m * rotation.y), (float) Math.toRadians(m * rotation.z)));
        pose.scale(scale.x, scale.y, scale.z);
    }
}
