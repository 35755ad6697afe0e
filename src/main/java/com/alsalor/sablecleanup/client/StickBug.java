package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The stickbug. A skewer model (spine, head, antennae and six two-jointed legs), one bamboo stalk per
 * piece, flying in from all around at a random tilt, easing into place, then dancing while the riff
 * plays.
 */
final class StickBug {
    static final long ASSEMBLE_MS = 2200L;
    /** Dance tempo in quarter-notes per minute. */
    static final double BPM = 130.0;

    private static final net.minecraft.sounds.SoundEvent RIFF =
            net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sablecleanup", "stickbug_riff"));
    /** Non-null while the riff is supposed to be playing — stopped ONLY through Minecraft's sound engine. */
    private static net.minecraft.client.resources.sounds.SoundInstance playing;

    /** Plays the riff once the bug has assembled, and stops it otherwise. */
    static void updateSound(long since, long now) {
        // The riff is wanted only after a latched start time exists and the full assembly time has
        // passed; since 0 means no latch.
        boolean want = since != 0 && now - since >= ASSEMBLE_MS;
        if (want) {
            // Guarding on null keeps repeated calls each frame from stacking extra looping
            // instances.
            if (playing == null) {
                playing = new Riff();
                net.minecraft.client.Minecraft.getInstance().getSoundManager().play(playing);
            }
        } else {
            stopSound();
        }
    }

    static void stopSound() {
        // Clearing the field after stopping lets the next updateSound start a fresh instance.
        if (playing != null) {
            net.minecraft.client.Minecraft.getInstance().getSoundManager().stop(playing);
            playing = null;
        }
    }

    private static final class Riff extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
        Riff() {
            super(RIFF, net.minecraft.sounds.SoundSource.MASTER,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            // Looping means the riff never ends on its own; only stopSound ends it.
            this.looping = true;      // restarts itself
            this.relative = true;     // head-locked: yaw/pitch don't move it
            // With no attenuation and a relative position, the riff plays at full volume wherever
            // the player is or faces.
            this.attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
        }
    }

    private StickBug() {}

    /** The assembly start time: set to {@code now} when rate is 1, kept while eligible and rate stays
     *  at most 2, and cleared otherwise (pure, so unit-testable). */
    static long latch(long since, boolean eligible, int rate, long now) {
        // Any ineligible call or a rate above 2 drops the latch to 0, so assembly starts over next
        // time.
        if (!eligible || rate > 2) return 0;
        // A new start is recorded only at rate 1; a latch already set is kept unchanged at rate 1
        // or 2.
        return (since == 0 && rate == 1) ? now : since;
    }

    private static final float YAW = 55f;
    private static final float PITCH = 24f;

    /**
     * The dance pose at an instant of the song.
     */
    static double danceSway(long songMs) {
        // the dance runs slightly ahead of the song clock
        return sway(songMs + Math.round(161.53846153846155));
    }

    /**
     * The sway at an instant: alternating swings, each moving over the first {@link #SNAP} of its
     * time with a slight overshoot, then holding. Pure math (the baked frames use this same function).
     */
    static double sway(long ms) {
        // At 130 BPM this gives about 4.33 swings per second, so one swing lasts about 230.8 ms.
        double swings = ms / 1000.0 * SWINGS_PER_SECOND; // two swings per quarter-note
        long k = (long) Math.floor(swings);
        // Even swings head toward +1 and odd swings toward -1, so each swing starts where the last
        // ended.
        double to = (k % 2 == 0) ? 1 : -1;
        // t runs from -1 to 0 over the first SNAP of the swing, then stays at 0 for the hold.
        double t = Math.min(1.0, (swings - k) / SNAP) - 1.0;
        // At t = -1 the value is -to, and at t = 0 it is +to; the cubic-plus-square form
        // overshoots slightly in between.
        return -to + 2 * to * (1.0 + 1.6 * t * t * t + 0.6 * t * t);
    }

    /** Swings per second: two per beat. */
    static final double SWINGS_PER_SECOND = BPM / 60.0 * 2.0;

    /** Fraction of each swing spent moving; the rest holds the end pose. */
    static final double SNAP = 0.7;

    private static final int GROUND = 0xFF4A3B28;
    private static final int SHADOW = 0xFF2C2317;

    static void render(GuiGraphics g, Font font, int x, int y, int w, int h, long elapsed) {
        boolean assembled = elapsed >= ASSEMBLE_MS;
        double sway = assembled ? danceSway(elapsed - ASSEMBLE_MS) : 0;
        // The scene is laid out for about 210 by 120 units, and the smaller ratio keeps all of it
        // inside the box.
        float scale = Math.min(w / 210f, h / 120f);
        float cx = x + w / 2f, cy = y + h * 0.72f;

        if (assembled) g.fill(x, y, x + w, y + h, 0xFF3A3F4A); // the scene backdrop, assembly payoff

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        BlockState stalk = stalkState();
        List<Stick> sticks = model(sway);

        g.enableScissor(x, y, x + w, y + h);
        g.flush(); // draws that belong behind us (the viewer, the backdrop) happen before the reset
        // Clearing only the depth buffer lets the sticks depth-sort among themselves without being
        // hidden by earlier GUI depth.
        com.mojang.blaze3d.systems.RenderSystem.clear(256, net.minecraft.client.Minecraft.ON_OSX); // own depth
        g.pose().pushPose();
        g.pose().translate(cx, cy, 500f);
        // The negative y scale flips screen y, which points down, so model y points up.
        g.pose().scale(scale, -scale, scale); // y up
        g.pose().mulPose(Axis.XP.rotationDegrees(PITCH));
        g.pose().mulPose(Axis.YP.rotationDegrees(-YAW));
        com.mojang.blaze3d.platform.Lighting.setupFor3DItems();

        // Ground and shadows are drawn in the same rotated space as the sticks, so they stay beneath them.
        if (assembled) { // only once assembled
            groundAndShadow(g, sticks);
            g.flush(); // the ground draws before the sticks
        }
        if (assembled) {
            long tail = elapsed - ASSEMBLE_MS;
            // The dance is drawn from pre-baked frames, all sticks in one buffer.
            StickBugFrames.draw(g.pose(), g.bufferSource().getBuffer(net.minecraft.client.renderer.Sheets.cutoutBlockSheet()),
                    StickBugFrames.at(tail), 0xF000F0);
        } else {
        for (int i = 0; i < sticks.size(); i++) {
            Stick s = sticks.get(i);
            // Rotate ABOUT its real centre, or it spins around the group pivot and visibly translates —
            // one stick could jump clear out of the window.
            Vector3f mid = new Vector3f(s.a()).add(s.b()).mul(0.5f);
            // Each stick starts 70 ms after the one before and takes equally long, so all sticks
            // are in place by ASSEMBLE_MS; this needs sticks.size() * 70 to stay below ASSEMBLE_MS.
            float t = ease(Math.max(0f, Math.min(1f, (elapsed - i * 70f) / (ASSEMBLE_MS - sticks.size() * 70f))));
            // A fixed seed per index gives each stick the same start point, axis and spin on every
            // frame.
            Random r = new Random(i * 7919L); // stable per-stick spawn

            Vector3f from = new Vector3f((r.nextFloat() - 0.5f) * (w / scale) * 0.9f,
                    (r.nextFloat() - 0.2f) * (h / scale) * 0.7f,
                    (r.nextFloat() - 0.5f) * 80f);
            Vector3f axis = new Vector3f(r.nextFloat() - .5f, r.nextFloat() - .5f, r.nextFloat() - .5f).normalize();
            Vector3f at = new Vector3f(from).lerp(mid, t);

            g.pose().pushPose();
            g.pose().translate(at.x, at.y, at.z);
            // The spin shrinks to zero as t reaches 1, so every stick settles exactly into its
            // model pose.
            g.pose().mulPose(new Quaternionf().rotationAxis((1f - t) * 9.4f * (r.nextFloat() + .5f), axis));
            stalk(g.pose(), g.bufferSource(), stalk, s, 0xF000F0);
            g.pose().popPose();
        }
        }

        g.flush();
        g.pose().popPose();
        g.disableScissor();
        // A second depth clear stops the rig's depth values from hiding GUI drawn after it.
        com.mojang.blaze3d.systems.RenderSystem.clear(256, net.minecraft.client.Minecraft.ON_OSX); // rig's job done

        if (assembled) { // Text stays outside the scissor
            g.pose().pushPose();
            g.pose().translate(x + w / 2f, y + h - 22, 0);
            g.pose().scale(2f, 2f, 1f);
            g.drawCenteredString(font, "get stickbugged lol", 0, 0, 0xFFFFFF);
            g.pose().popPose();
        }
    }

    /** The bamboo stalk's block state. Shared with {@link StickBugFrames}, which bakes its quads
     *  into the dance frames — both draw the same block, so they must never drift. */
    static BlockState stalkState() {
        return Blocks.BAMBOO.defaultBlockState()
                .setValue(BambooStalkBlock.AGE, 1)
                .setValue(BambooStalkBlock.LEAVES, BambooLeaves.NONE);
    }

    /** One stick = one bamboo stalk, posed along its a→b segment. */
    static void stalk(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                      BlockState stalk, Stick s, int light) {
        Vector3f d = new Vector3f(s.b()).sub(s.a());
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationTo(0, 1, 0, d.x, d.y, d.z));
        // For half = 1.5 this gives 16, a scale that turns the 3/16-wide stalk into a 3-unit-wide
        // rod.
        float across = 16f * (2f * s.half() / 3f); // the stalk is 3/16 of a block wide, so this makes it 2*half across
        pose.scale(across, d.length(), across);
        // Centring the unit block on the origin lets the rotation and scale act about the middle
        // of the stalk.
        pose.translate(-0.5f, -0.5f, -0.5f);
        net.minecraft.client.Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                stalk, pose, buffers, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                net.neoforged.neoforge.client.model.data.ModelData.EMPTY,
                net.minecraft.client.renderer.Sheets.cutoutBlockSheet());
        pose.popPose();
    }

    /**
     * The ground plane, then one flat shadow per stick lying beneath it on the x/z plane, lifted just
     * above the ground.
     */
    private static void groundAndShadow(GuiGraphics g, List<Stick> sticks) {
        // The ground lies at y = 0, and shadows sit 0.2 above it so they don't z-fight with the
        // ground.
        float ground = 1200f, shadowLift = 0.2f; // elevation lift: tiny, just above the floor
        flat(g, 0, 0, 0, 0, ground, 600, GROUND);
        for (Stick s : sticks) {
            float dx = s.b().x - s.a().x, dz = s.b().z - s.a().z;
            // Adding one stick width to the length makes each shadow cover the stick's rounded
            // ends.
            float len = (float) Math.sqrt(dx * dx + dz * dz) + 2.0f * s.half();
            flat(g, (s.a().x + s.b().x) / 2f, (s.a().z + s.b().z) / 2f,
                    (float) -Math.atan2(dz, dx), shadowLift, len, 2.0f * s.half(), SHADOW);
        }
    }

    /** A flat rectangle on the ground plane, turned by yaw and drawn facing both up and down. */
    private static void flat(GuiGraphics g, float x, float z, float yaw, float lift, float length, float width, int color) {
        // Drawing the rectangle both tilted up and tilted down keeps it visible from either side.
        for (float tilt : new float[]{90f, -90f}) {
            g.pose().pushPose();
            g.pose().translate(x, lift, z); // lift along +y
            g.pose().mulPose(Axis.YP.rotation(yaw));
            g.pose().mulPose(Axis.XP.rotationDegrees(tilt));
            // The quarter scale together with the doubled fill coordinates keeps sub-unit sizes
            // when fill rounds to whole pixels.
            g.pose().scale(0.25f, 0.25f, 1f);
            g.fill(Math.round(-length * 2f), Math.round(-width * 2f), Math.round(length * 2f), Math.round(width * 2f), color);
            g.pose().popPose();
        }
    }

    /** Skewer model: horizontal body with slight dip, swaying head, oblique legs. */
    static List<Stick> model(double sway) {
        List<Stick> out = new ArrayList<>();
        int n = 10;
        Vector3f[] spine = new Vector3f[n + 1];
        for (int i = 0; i <= n; i++) {
            // This gives 11 spine points from x = -70 to x = 55, spaced 12.5 apart.
            double sx = -70 + i * 125.0 / n;
            // The bend is greatest near x = 10 at 22 times sway and falls to about 8.7 times sway
            // at x = -70 and 17 times sway at x = 55.
            double bend = sway * (10 + 12 * Math.cos(Math.PI * (sx - 10) / 150.0));
            // The spine rides high and flat and DIPS a little whenever it's bent either way.
            spine[i] = new Vector3f((float) sx, (float) (24 - Math.abs(sway) * 2.0 + Math.sin(i * 0.35) * 1.5), (float) bend);
        }
        for (int i = 0; i < n; i++) out.add(new Stick(spine[i], spine[i + 1],
                i < 3 ? 1.6f + i * .5f : i > n - 3 ? 2.6f : 3f));

        Vector3f neck = spine[n];
        Vector3f head = new Vector3f(neck).add(9, 1, 0);
        out.add(new Stick(neck, head, 3.2f));

        for (int side : new int[]{-1, 1}) {
            out.add(new Stick(head, new Vector3f(head).add(42, 14, side * 12), 0.5f)); // antenna
            // Each pair is a spine index for the hip and a foot x position; the same table serves
            // both sides.
            int[][] legs = {{8, 38}, {6, 4}, {4, -28}};
            for (int[] leg : legs) {
                Vector3f hip = spine[leg[0]];
                Vector3f foot = new Vector3f(leg[1], 0, side * 34);
                // Knees sit high up, part way from hip to foot.
                Vector3f knee = new Vector3f(hip.x + (foot.x - hip.x) * 0.45f, 40, hip.z * 0.4f + foot.z * 0.6f);
                out.add(new Stick(hip, knee, 1.1f));
                out.add(new Stick(knee, foot, 0.9f));
            }
        }
        return out;
    }

    private static float ease(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    record Stick(Vector3f a, Vector3f b, float half) {}
}
