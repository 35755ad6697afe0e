/*
 * Draws world-space line overlays once per frame at the after-particles stage, and only while
 * `RemoteClient.holding` is set. If a focused sub-level exists, its plot bounds are outlined
 * through its render pose, and a dashed beam runs from the player's hand to the carry anchor when
 * one is carried. A paste preview box and a facing marker follow when pasting data is present.
 * Colours come from `RemoteStyle` with fallbacks. All geometry goes into one lines buffer, placed
 * relative to the camera, and is flushed once at the end.
 */
package com.alsalor.sablecleanup.client.remote;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsalor.sablecleanup.network.RemotePayloads;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * The remote's in-world overlays while it is held: a box around the focused sub-level,
 * a dashed beam from the hand to a carried one, and the paste preview. Colours are read
 * from the remote_hud layout, with built-in fallbacks.
 */
@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT)
public final class RemoteRender {
    /**
     * Reused scratch quaternion, overwritten from the pose before each use, so no quaternion is
     * allocated per frame.
     */
    private static final Quaternionf ORIENTATION = new Quaternionf();

    private RemoteRender() {
    }

    /** A sub-level's overlay colour: the carry colour outranks boot, which outranks freeze, which outranks none. */
    static int colorFor(ClientSubLevel subLevel) {
        // Carry is matched by object identity and checked first; booted is tested before frozen,
        // so a sub-level that is both shows the booted colour.
        if (RemoteClient.carry != null && RemoteClient.carry.subLevel == subLevel) {
            return RemoteStyle.color("legend-carry", 0xFFA348);
        }
        RemotePayloads.Info info = RemoteClient.infoFor(subLevel.getUniqueId());
        if (info != null && info.booted()) return RemoteStyle.color("legend-booted", 0xFF6060);
        if (info != null && info.frozen()) return RemoteStyle.color("legend-frozen", 0x7FB5FF);
        return RemoteStyle.color("legend-aim", 0xFFFFFF);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires for several stages; returning on the others draws the overlays only once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !RemoteClient.holding) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Partial tick for interpolating the player's view in `hand`.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One lines buffer shared by every box and the beam, flushed together at the end.
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());

        ClientSubLevel focus = RemoteClient.focus();
        if (focus != null && !focus.isRemoved()) {
            Pose3dc pose = focus.renderPose();
            // The box is drawn at 0.75 alpha unless something is carried.
            int rgb = colorFor(focus);
            // Full opacity while carrying.
            float alpha = RemoteClient.carry != null ? 1f : 0.75f;

            // Bounds are inclusive block cells, so the box runs to max + 1 to enclose the far
            // blocks; it is also moved by the camera's plot-space position.
            BoundingBox3ic b = focus.getPlot().getBoundingBox();
            // The camera's position in plot space. Subtracting it keeps the float vertex values
            // small, and the rotation-point translate adds it back; with scale 1 the two cancel
            // exactly.
            Vector3d camPlot = pose.transformPositionInverse(new Vector3d(cam.x, cam.y, cam.z), new Vector3d());
            ps.pushPose();
            ps.translate((float) (pose.position().x() - cam.x), (float) (pose.position().y() - cam.y),
                    (float) (pose.position().z() - cam.z));
            ps.mulPose(ORIENTATION.set(pose.orientation()));
            ps.translate((float) -(pose.rotationPoint().x() - camPlot.x),
                    (float) -(pose.rotationPoint().y() - camPlot.y),
                    (float) -(pose.rotationPoint().z() - camPlot.z));
            ps.scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z());
            // Inflated slightly so the outline sits outside the blocks.
            box(ps, lines, new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1)
                    .inflate(0.06).move(-camPlot.x, -camPlot.y, -camPlot.z), rgb, alpha);
            ps.popPose();

            if (RemoteClient.carry != null) {
                // The anchor is stored in plot coordinates and moved to world space through the
                // same render pose.
                Vector3d anchor = pose.transformPosition(new Vector3d(RemoteClient.carry.plotAnchor));
                beam(ps, lines, hand(mc, camera, pt), new Vec3(anchor.x, anchor.y, anchor.z), cam);
            }
        }

        // Draws only when pasting and both the center and clip size are known.
        if (RemoteClient.pasting && RemoteClient.pasteCenter != null && RemoteClient.clipSize != null) {
            Vector3d c = RemoteClient.pasteCenter;
            Vector3d half = RemoteClient.pasteHalf();
            // A blocked paste takes the booted colour.
            int rgb = RemoteClient.pasteOk ? RemoteStyle.color("legend-paste", 0xF6D32D) : RemoteStyle.color("legend-booted", 0xFF6060);
            box(ps, lines, new AABB(c.x - half.x, c.y - half.y, c.z - half.z,
                    c.x + half.x, c.y + half.y, c.z + half.z).move(-cam.x, -cam.y, -cam.z), rgb, 1f);

            // A small marker on the face the paste points toward, a quarter turn per pasteTurns.
            Vector3d front = new Quaterniond().rotateY(-Math.PI / 2 * RemoteClient.pasteTurns)
                    .transform(new Vector3d(0, 0, 1));
            // With 0 turns `front` is +Z; one turn rotates it to -X, so the marker sits at `c.x -
            // half.x`, a 0.5-block cube at mid height.
            double fx = c.x + front.x * half.x;
            double fz = c.z + front.z * half.z;
            box(ps, lines, new AABB(fx - 0.25, c.y - 0.25, fz - 0.25, fx + 0.25, c.y + 0.25, fz + 0.25)
                    .move(-cam.x, -cam.y, -cam.z), rgb, 1f);
        }

        // Flushes the lines now, so they draw at this stage rather than in a later batch.
        buffers.endBatch(RenderType.lines());
    }

    private static void box(PoseStack ps, VertexConsumer lines, AABB box, int rgb, float alpha) {
        // Unpacks 0xRRGGBB into 0 to 1 floats: 0xFFA348 gives 1.0, 0.64 and 0.28.
        LevelRenderer.renderLineBox(ps, lines, box,
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
    }

    // ---- carry beam ----

    /**
     * Where the beam starts: ahead of and to the right of the view, a little low in first
     * person; from 1.2 above the feet when the camera is detached.
     */
    private static Vec3 hand(Minecraft mc, Camera camera, float pt) {
        LocalPlayer player = mc.player;
        Vec3 look = player.getViewVector(pt);
        // A view vector at pitch 0 and yaw + 90 points horizontally to the player's right.
        Vec3 right = player.calculateViewVector(0f, player.getViewYRot(pt) + 90f);
        if (!camera.isDetached()) {
            return camera.getPosition().add(look.scale(0.6)).add(right.scale(0.28)).add(0, -0.22, 0);
        }
        return player.getPosition(pt).add(0, 1.2, 0).add(look.scale(0.6)).add(right.scale(0.35));
    }

    /** A dashed line: 0.5-block dashes every block, scrolling one period per 400 ms from the hand toward the target. */
    private static void beam(PoseStack ps, VertexConsumer lines, Vec3 from, Vec3 to, Vec3 cam) {
        Vec3 d = to.subtract(from);
        double length = d.length();
        if (length < 0.1) return; // too short to draw
        // Forces full alpha onto the 0xRRGGBB style colour.
        int color = 0xFF000000 | RemoteStyle.color("legend-beam", 0xFF3030);

        Vec3 n = d.scale(1.0 / length);
        PoseStack.Pose pose = ps.last();
        double dash = 0.5;
        // Phase from 0 to 1 block across each 400 ms cycle: at 200 ms it is 0.5.
        double shift = (System.currentTimeMillis() % 400L) / 400.0 * dash * 2.0;
        // Starting one period back lets a dash enter at the hand. With length 2.2 and shift 0.5, t
        // = -0.5 is skipped, then dashes cover 0.5 to 1.0 and 1.5 to 2.0.
        for (double t = shift - dash * 2.0; t < length; t += dash * 2.0) {
            double a = Math.max(0.0, t);
            double b = Math.min(length, t + dash);
            if (b <= a) continue;
            // Camera-relative, matching the boxes.
            Vec3 p = from.add(n.scale(a)).subtract(cam);
            Vec3 q = from.add(n.scale(b)).subtract(cam);
            // Each dash is a vertex pair in the lines buffer, and both ends carry the beam
            // direction as their normal.
            lines.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                    .setColor(color).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
            lines.addVertex(pose, (float) q.x, (float) q.y, (float) q.z)
                    .setColor(color).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
        }
    }
}
