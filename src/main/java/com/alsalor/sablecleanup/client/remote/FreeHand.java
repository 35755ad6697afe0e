package com.alsalor.sablecleanup.client.remote;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The spare hand that reaches toward the remote.
 *
 * While a goal is fed each frame through {@link #reach}, the free side's arm
 * rises toward it; once the goal stops coming it lowers and disappears.
 *
 * The motion is not a lerp: damped springs trail the goal, substepped so
 * long frames stay stable.
 */
public final class FreeHand {
    /** Spring toward the goal. */
    private static final float FOLLOW_STIFFNESS = 260f;
    private static final float FOLLOW_DAMPING = 30f;
    /** Show/hide ride a softer spring so the lower reads as a lift. */
    private static final float SHOW_STIFFNESS = 120f;
    private static final float SHOW_DAMPING = 19f;
    /**
     * A press pushes the finger in along the surface normal and lets go —
     * an underdamped spring on one scalar.
     */
    private static final float POKE_STIFFNESS = 520f;
    private static final float POKE_DAMPING = 24f;
    /** How far a touch pushes the fingertip into the surface, in blocks. */
    private static final float POKE_DEPTH = 0.035f;
    /** Arm length from shoulder pivot to fingertip in model units. */
    private static final float TIP_Y = 0.625f;

    /** Where the finger rides, world space. */
    private static final Vector3f tip = new Vector3f();
    private static final Vector3f tipVel = new Vector3f();
    /**
     * Surface normal at the goal, pointing out of the surface. The touch
     * pushes the finger along this into the surface.
     */
    private static final Vector3f normal = new Vector3f(0, 0, 1);
    /** 0 hanging at the side → 1 held up at the goal. */
    private static float show;
    private static float showVel;
    /**
     * Recoil from a press. A tap kicks its velocity, so a re-tap mid-recoil
     * kicks again rather than snapping the bounce flat.
     */
    private static float poke;
    private static float pokeVel;
    private static boolean wanted;
    private static boolean placed;

    private FreeHand() {}

    /** Feed the hand this frame's goal and the surface normal there. */
    public static void reach(Vector3f at, Vector3f surfaceNormal) {
        // Nothing is copied by reference, so the caller may reuse its vectors.
        goal.set(at);
        // A near-zero normal is ignored and the last good one kept, so normalizing never divides
        // by zero.
        if (surfaceNormal.lengthSquared() > 1e-8f) normal.set(surfaceNormal).normalize();
        wanted = true;
    }

    private static final Vector3f goal = new Vector3f();

    /**
     * A press: kick the fingertip into the surface so the arm bounces off it.
     * Touches stack — rapid taps re-kick the recoil.
     */
    public static void tap() {
        pokeVel += 7f;
    }

    /** The hand is up (or rising) — only then is there a pose worth blending. */
    public static boolean shown() { return show > 0.01f; }

    /**
     * Steps the springs by {@code partialSeconds} and draws the free side's
     * arm reaching for the goal.
     */
    public static void render(PoseStack ps, MultiBufferSource buffers, int light, float partialSeconds,
                              HumanoidArm freeSide) {
        // The goal flag is consumed each frame: a frame with no reach call starts the lowering.
        boolean reaching = wanted;
        wanted = false;
        step(partialSeconds, reaching);
        // Until the first reach sets a start point there is nothing to draw; once fully hidden the
        // next reach starts again from below the goal.
        if (!shown() || !placed) {
            if (!shown()) placed = false;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isInvisible()) return;
        Object raw = mc.getEntityRenderDispatcher().getRenderer(mc.player);
        if (!(raw instanceof PlayerRenderer renderer)) return;

        RemotePose pose = RemoteHand.tuning != null ? RemoteHand.tuning : RemotePose.inUse();
        float[] dims = pose.hand();
        boolean right = freeSide == HumanoidArm.RIGHT;
        // Lateral offsets are mirrored between the two sides.
        float s = right ? -1f : 1f;
        // Offset along the normal, pushed in by the poke.
        float depth = dims[5] - POKE_DEPTH * poke;
        // While the hand is still rising it sits lower and further back.
        Vector3f grip = new Vector3f(tip).fma(depth, normal)
            .add(0, -(1f - show) * 0.9f, (1f - show) * 0.15f);

        // Slim arms are narrower, so their centre sits at a different offset.
        float slimX = mc.player.getSkin().model() == PlayerSkin.Model.SLIM ? 0.03125f : 0.0625f;
        Vector3f origin = new Vector3f(dims[0] * s, dims[1], dims[2]);
        Vector3f ray = new Vector3f(grip).sub(origin);
        if (ray.lengthSquared() < 1e-6f) return;
        ray.normalize();

        Quaternionf rotation = aim(ray).rotateY((float) Math.toRadians(dims[3] * s));
        // The stretch needed to reach the grip; the scale below never lets it shrink the arm under
        // its normal size.
        float reach = grip.distance(origin) / 0.75f; // arm's full length

        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        ModelPart arm = right ? model.rightArm : model.leftArm;
        ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;

        // Pending batches are flushed before and after, so this arm is drawn apart from whatever
        // shares the buffers.
        if (buffers instanceof MultiBufferSource.BufferSource b) b.endBatch();
        int alpha = Math.round(Mth.clamp(dims[6], 0f, 1f) * 255f);
        int color = FastColor.ARGB32.color(alpha, 255, 255, 255);
        RenderType solid = RenderType.entityCutout(mc.player.getSkin().texture());
        RenderType fade = RenderType.itemEntityTranslucentCull(mc.player.getSkin().texture());

        ps.pushPose();
        ps.mulPose(new Matrix4f().translation(grip).rotate(rotation));
        ps.scale(dims[4], Math.max(dims[4], reach), dims[4]);
        ps.translate(-slimX * s, -TIP_Y, 0f);
        // Full opacity uses the cutout type; anything less fades through the translucent type.
        drawAtOrigin(ps, arm, buffers.getBuffer(dims[6] >= 0.999f ? solid : fade), light, color);
        // Honour the skin: a free hand with a sleeve gets one.
        sleeve.visible = mc.player.isModelPartShown(
            right ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
        if (sleeve.visible)
            drawAtOrigin(ps, sleeve, buffers.getBuffer(fade), light, color);
        ps.popPose();
        if (buffers instanceof MultiBufferSource.BufferSource b) b.endBatch();
    }

    /** Rotation taking the arm's +Y onto {@code dir}, with a level roll. */
    private static Quaternionf aim(Vector3f dir) {
        // Pick a reference up that isn't nearly parallel to dir.
        Vector3f up = new Vector3f(0, 1, 0);
        // Near a vertical aim the world up is swapped for -z so the cross products below stay well
        // defined.
        if (Math.abs(dir.dot(up)) > 0.98f) up.set(0, 0, -1);
        // Removes the part of up along dir, leaving a direction square to the arm.
        Vector3f back = up.fma(-up.dot(dir), dir).normalize();
        Vector3f palm = new Vector3f(back).negate();
        Vector3f side = new Vector3f(dir).cross(palm);
        Matrix3f world = new Matrix3f(side, dir, palm);
        return new Quaternionf().setFromNormalized(world);
    }

    /** Draws a part with its offset and rotation zeroed, then restores them. */
    private static void drawAtOrigin(PoseStack ps, ModelPart part, VertexConsumer vc,
                                     int light, int color) {
        float ox = part.x, oy = part.y, oz = part.z;
        float rx = part.xRot, ry = part.yRot, rz = part.zRot;
        boolean vis = part.visible;
        // Parts are drawn with the pose built here, so their own model offset and rotation would
        // misplace them.
        part.x = part.y = part.z = part.xRot = part.yRot = part.zRot = 0f;
        part.visible = true;
        part.render(ps, vc, light, OverlayTexture.NO_OVERLAY, color);
        part.x = ox; part.y = oy; part.z = oz;
        part.xRot = rx; part.yRot = ry; part.zRot = rz;
        part.visible = vis;
    }

    private static void step(float seconds, boolean reaching) {
        // Start a bit below the goal so the hand rises into place.
        if (reaching && !placed) {
            // The hand starts 0.25 blocks below the goal with no speed, so it rises into place.
            tip.set(goal).add(0f, -0.25f, 0f);
            tipVel.zero();
            placed = true;
        }
        // Substep at 240 Hz to keep the springs stable on long frames.
        int steps = Math.max(1, (int) Math.ceil(seconds / 0.004166667f));
        float dt = seconds / steps;
        Vector3f accel = new Vector3f();
        for (int i = 0; i < steps; i++) {
            accel.set(goal).sub(tip).mul(FOLLOW_STIFFNESS).fma(-FOLLOW_DAMPING, tipVel);
            tipVel.fma(dt, accel);
            tip.fma(dt, tipVel);
            // The target is 1 while reaching and 0 otherwise; the underdamped spring may carry
            // show past 1.
            showVel += (SHOW_STIFFNESS * ((reaching ? 1f : 0f) - show) - SHOW_DAMPING * showVel) * dt;
            show += showVel * dt;
            pokeVel += (-POKE_STIFFNESS * poke - POKE_DAMPING * pokeVel) * dt;
            poke += pokeVel * dt;
        }
        // Clamping at 0 stops the lowering from going negative; a value over 1 is left as is.
        show = Math.max(0f, show);
    }
}
