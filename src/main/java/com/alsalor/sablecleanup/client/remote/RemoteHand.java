package com.alsalor.sablecleanup.client.remote;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.client.box.BoxCanvas;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxLayout;
import com.alsalor.sablecleanup.remote.RemoteItem;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the held remote in first person with its panel painted onto the model's face, and raises it
 * toward the camera while it is being inspected.
 */
@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT)
public final class RemoteHand {
    private RemoteHand() {
    }

    /** Tuning writes a pose here instead of saving it, so the live hand shows what you're editing. */
    static RemotePose tuning;

    /** True while the remote is raised for inspection and the cursor aims at its buttons. */
    static boolean inspecting;

    /** True while tuning the hand pose; the free hand then reaches for the power button instead of the cursor. */
    static boolean handTuning;

    /** The panel of the open hand screen. */
    static RemotePanel panel;

    /** The button the cursor is over, so clicks land on what's highlighted. */
    static String hovered;

    private static String pressed;
    private static long pressedAt;

    /**
     * Raise. Not a linear ease: a spring with its own velocity, so the pull-up has inertia — it
     * picks up speed, can overshoot, and settles, instead of moving at the same rate the whole way.
     */
    private static float raise;
    private static float raiseVel;

    /** One-shot energy seeded by {@link #bump}. Decays on its own. */
    private static float kick;
    private static float kickVel;

    private static final float RAISE_STIFFNESS = 170f;
    private static final float RAISE_DAMPING = 18f;
    private static final float KICK_STIFFNESS = 420f;
    private static final float KICK_DAMPING = 22f;

    private static long lastFrame;

    private static RemotePanel passive;
    private static BoxLayout layout;
    private static long layoutStamp;
    private static boolean layoutFailed;
    private static int checked;

    /** Maps panel coordinates to clip space, so the cursor can be traced back onto the panel. */
    private static final Matrix4f UI_TO_CLIP = new Matrix4f();
    /** Raised model parts in panel space: [minU,minV,maxU,maxV,lift] in texels. */
    private static List<float[]> lifted = List.of();
    private static boolean haveUi;
    private static final BoxCanvas CANVAS = new BoxCanvas();

    /**
     * Callers may use layout().get("body") without null checks only after this returns true.
     */
    static boolean usable() {
        return RemoteModel.ui != null && layout() != null && layout().get("body") != null;
    }

    static BoxLayout layout() {
        // Checks the layout's live stamp only once every 60 calls, not on every frame; a changed
        // stamp drops the cached layout and clears the failure flag so it loads again.
        if (++checked >= 60) {
            checked = 0;
            long stamp = BoxLayout.liveStamp("remote");
            if (stamp != layoutStamp) {
                layoutStamp = stamp;
                layout = null;
                layoutFailed = false;
            }
        }
        // After a failed load this stays null until the stamp changes or reload runs, so a broken
        // layout is logged once instead of on every frame.
        if (layout == null && !layoutFailed) {
            try {
                layout = BoxLayout.load("remote");
                layout.place(layout.w, layout.h); // lay out at the layout's own size
            } catch (RuntimeException e) {
                SableCleanupTools.LOGGER.warn("Can't read the remote layout", e);
                layoutFailed = true;
            }
        }
        return layout;
    }

    static void reload() {
        RemotePose.changed();
        layout = null;
        layoutFailed = false;
        haveUi = false;
    }

    /** Marks the button as pressed, kicks the hand and taps the free hand's fingertip into it. */
    static void press(String id) {
        pressed = id;
        pressedAt = System.currentTimeMillis();
        bump(1.0f);
        FreeHand.tap();
    }

    /** Shove the hand. Anything that happens lands as a flinch you can ride back down. */
    static void bump(float strength) {
        kickVel += 9f * strength;
    }

    private static void step(float dt) {
        float target = inspecting ? 1f : 0f;
        // Sub-steps the springs so each step is at most 1/240 s; one big step at a low frame rate
        // could make the stiff kick spring blow up. At 30 fps, dt = 0.0333 gives n = 8 steps of
        // about 0.0042 s.
        int n = Math.max(1, (int) Math.ceil(dt / 0.004166667f)); // never worse than 240Hz, whatever the fps
        float h = dt / n;
        for (int i = 0; i < n; i++) {
            raiseVel += (RAISE_STIFFNESS * (target - raise) - RAISE_DAMPING * raiseVel) * h;
            raise += raiseVel * h;
            kickVel += (-KICK_STIFFNESS * kick - KICK_DAMPING * kickVel) * h;
            kick += kickVel * h;
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (event.getHand() == InteractionHand.OFF_HAND && player != null && RemoteItem.holding(player)) {
            // The remote should read as one held thing, not a remote and a phantom screen in the off hand.
            if (FreeHand.shown()) {
                event.setCanceled(true);
            }
            return;
        }

        if (event.getHand() != InteractionHand.MAIN_HAND || player == null) {
            return;
        }
        if (!RemoteItem.holding(player) || !usable()) {
            return;
        }

        RemoteModel.Face face = RemoteModel.ui;
        BoxLayout ui = layout();
        BoxElement body = ui.get("body");

        // The remote is drawn here instead of by vanilla.
        event.setCanceled(true);

        long now = System.nanoTime();
        // The first frame steps by zero, and a long stall is capped at 0.1 s so the springs don't
        // leap after a pause.
        float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        step(dt);

        ItemStack stack = event.getItemStack();
        boolean left = player.getMainArm() == HumanoidArm.LEFT;
        ItemDisplayContext context = left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        BakedModel model = mc.getItemRenderer().getModel(stack, player.level(), player, player.getId());

        // Base first-person hand position, then the model's own or the tuned transform.
        PoseStack held = new PoseStack();
        held.translate((left ? -1 : 1) * 0.56f, -0.52f + event.getEquipProgress() * -0.6f, -0.72f);
        // While tuning, the pose being edited is used instead of the saved one.
        RemotePose pose = tuning != null ? tuning : RemotePose.inUse();
        if (tuning == null && !pose.heldSet) {
            model.applyTransform(context, held, left);
        } else {
            new ItemTransform(
                    new Vector3f(pose.rotX, pose.rotY, pose.rotZ),
                    new Vector3f(pose.x, pose.y, pose.z).div(16f),
                    new Vector3f(pose.scale)).apply(left, held);
        }

        // Where the remote should sit, blended between the held and the inspecting pose.
        Matrix4f hold = animate(new Matrix4f(held.last().pose()), inspect(face, pose), face);

        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.mulPose(hold);
        mc.gameRenderer.itemInHandRenderer.renderItem(player, stack, ItemDisplayContext.NONE, left,
                ps, event.getMultiBufferSource(), event.getPackedLight());
        // Ends the batch so the model is flushed before the panel and the free hand are drawn over
        // it.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }

        // Where pixels land on this model.
        Matrix4f toUi = new Matrix4f(ps.last().pose())
                .translate(-0.5f, -0.5f, -0.5f).scale(0.0625f)
                .mul(onFace(face, body));
        ps.popPose();

        lifted = lift(face, body);
        CANVAS.draw(toUi, body, lifted, event.getMultiBufferSource());
        // Stored for hit and underMouse, which invert it to trace the cursor. These matrices come
        // from this frame's render state, so tracing is only valid once a frame has drawn the
        // remote, which is what haveUi records.
        UI_TO_CLIP.set(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(toUi);
        haveUi = true;
        if (inspecting) {
            // Inspecting: follow the cursor.
            // Tuning: reach for the power button.
            float[] at = handTuning ? centreOf(ui, "power") : underMouse(mc, body);
            if (at != null) {
                // Built from hold, not the pose stack, so the reach point is in the same space the
                // free hand is drawn in.
                Matrix4f local = new Matrix4f(hold).translate(-0.5f, -0.5f, -0.5f).scale(0.0625f)
                        .mul(onFace(face, body));
                FreeHand.reach(local.transformPosition(new Vector3f(at[0], at[1], at[2])),
                        local.transformDirection(new Vector3f(0f, 0f, 1f)));
            }
        }

        // The free hand is drawn after the panel.
        FreeHand.render(ps, event.getMultiBufferSource(), event.getPackedLight(), dt, player.getMainArm().getOpposite());
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
        }
    }

    /** A node's centre on the face, at its raised height. */
    private static float[] centreOf(BoxLayout ui, String id) {
        BoxElement e = ui.get(id);
        if (e == null) {
            return null;
        }
        float x = e.x() + e.w() / 2f;
        float y = e.y() + e.h() / 2f;
        return new float[] { x, y, topAt(x, y) };
    }

    /**
     * Where the cursor lands on the face. The ray is first met with the flat backdrop, then refined
     * against the height of whatever raised part sits at that point.
     *
     * <p>The result is clamped to a margin around the body.
     */
    private static float[] underMouse(Minecraft mc, BoxElement body) {
        double mx = mc.mouseHandler.xpos() / mc.getWindow().getScreenWidth() * 2 - 1;
        double my = 1 - mc.mouseHandler.ypos() / mc.getWindow().getScreenHeight() * 2;

        // Unprojects the near and far clip planes to get the cursor ray in panel space, where z is
        // height off the face.
        Matrix4f back = new Matrix4f(UI_TO_CLIP).invert();
        Vector3f near = back.transformProject((float) mx, (float) my, -1f, new Vector3f());
        Vector3f far = back.transformProject((float) mx, (float) my, 1f, new Vector3f());
        // A ray with almost no depth change runs parallel to the face and has no meeting point.
        if (Math.abs(far.z - near.z) < 1e-6f) {
            return null;
        }

        float z = 0;
        float x = 0;
        float y = 0;
        // Two passes: the first meets the flat backdrop at z 0, and the second meets the ray at
        // the height of whatever raised part was found there.
        for (int i = 0; i < 2; i++) {
            float s = (z - near.z) / (far.z - near.z);
            x = near.x + (far.x - near.x) * s;
            y = near.y + (far.y - near.y) * s;
            z = topAt(x, y);
        }

        // The margin is 15% of the body's width and 8% of its height, so the hand may go a little
        // past the edge but never far off the remote.
        float mw = body.w() * 0.15f;
        float mh = body.h() * 0.08f;
        x = Mth.clamp(x, body.x() - mw, body.x() + body.w() + mw);
        y = Mth.clamp(y, body.y() - mh, body.y() + body.h() + mh);
        return new float[] { x, y, topAt(x, y) };
    }

    /** The drawn box squeezed onto the face and pushed clear of it toward the camera. */
    private static Matrix4f onFace(RemoteModel.Face face, BoxElement body) {
        // A single uniform scale fits the whole body inside the face and keeps its aspect ratio.
        float k = Math.min(face.width() / body.w(), face.height() / body.h());
        Vector3f origin = new Vector3f(face.center())
                .sub(new Vector3f(face.right()).mul(body.w() * k / 2f))
                .add(new Vector3f(face.up()).mul(body.h() * k / 2f))
                .add(new Vector3f(face.normal()).mul(0.05f));

        Vector3f x = new Vector3f(face.right()).mul(k);
        // Flipped because panel y grows downward and the face's up vector points upward.
        Vector3f y = new Vector3f(face.up()).mul(-k);
        Vector3f z = new Vector3f(face.normal()).mul(k);

        return new Matrix4f(
                x.x, x.y, x.z, 0,
                y.x, y.y, y.z, 0,
                z.x, z.y, z.z, 0,
                origin.x, origin.y, origin.z, 1).translate(-body.x(), -body.y(), 0);
    }

    /**
     * Each raised model part placed where it sits on the face.
     * [minU,minV,maxU,maxV,lift] in texels, lift along the face's normal.
     */
    private static List<float[]> lift(RemoteModel.Face face, BoxElement body) {
        // Same footprint squeeze the screen itself uses.
        float k = Math.min(face.width() / body.w(), face.height() / body.h());
        Vector3f corner = new Vector3f(face.center())
                .sub(new Vector3f(face.right()).mul(body.w() * k / 2f))
                .add(new Vector3f(face.up()).mul(body.h() * k / 2f));

        List<float[]> out = new ArrayList<>();
        for (RemoteModel.Face r : RemoteModel.raised) {
            Vector3f d = new Vector3f(r.center()).sub(corner);
            // Projects each raised part's centre onto the face axes and divides by k to get back
            // to panel texels; the lift is its height above the face, in the same units.
            float cx = body.x() + d.dot(face.right()) / k;
            float cy = body.y() - d.dot(face.up()) / k;
            float hw = r.width() / k / 2f;
            float hh = r.height() / k / 2f;
            out.add(new float[] { cx - hw, cy - hh, cx + hw, cy + hh,
                    new Vector3f(r.center()).sub(face.center()).dot(face.normal()) / k });
        }
        return out;
    }

    /**
     * The raised pose: the face turned toward the camera, scaled to the pose's size and placed by its
     * offset, turn, lean and roll.
     */
    private static Matrix4f inspect(RemoteModel.Face face, RemotePose pose) {
        Vector3f r = face.right();
        Vector3f u = face.up();
        Vector3f n = face.normal();
        // The columns are the face's right, up and normal vectors, so turning by this rotation
        // points the face's normal at the camera.
        Quaternionf turn = new Matrix3f(
                r.x, u.x, n.x,
                r.y, u.y, n.y,
                r.z, u.z, n.z).getNormalizedRotation(new Quaternionf());

        // Scale so the face's height comes out as the pose's size.
        float scale = pose.rsize / (face.height() / 16f);
        Vector3f c = face.center();

        // T(r)·Ry(-t)·Rx(l)·Rz(-k).
        return new Matrix4f()
                .translate(pose.rx, pose.ry, -pose.rdist)
                .rotateY((float) Math.toRadians(-pose.rturn))
                .rotateX((float) Math.toRadians(pose.rlean))
                .rotateZ((float) Math.toRadians(-pose.rroll))
                .scale(scale)
                .rotate(turn)
                .translate(-(c.x / 16f - 0.5f), -(c.y / 16f - 0.5f), -(c.z / 16f - 0.5f));
    }

    /**
     * Interpolating the poses themselves (not pulling off into a straight line) keeps the card
     * turning as it comes up rather than sliding. The spring's velocity adds a little roll, so it
     * swings instead of gliding on rails.
     */
    private static Matrix4f animate(Matrix4f from, Matrix4f to, RemoteModel.Face face) {
        // The raise may overshoot to 1.25 or undershoot to -0.25, so the spring's swing past its
        // target is visible.
        float t = Mth.clamp(raise, -0.25f, 1.25f);
        // Peaks halfway through the raise.
        float travel = Mth.sin((float) Math.PI * Mth.clamp(raise, 0f, 1f));

        // Pivots on the face centre so blending the rotation doesn't swing the remote around the
        // model's corner.
        Vector3f c = new Vector3f(face.center()).div(16f).sub(0.5f, 0.5f, 0.5f);
        Vector3f pos = from.transformPosition(new Vector3f(c)).lerp(to.transformPosition(new Vector3f(c)), t);
        Quaternionf rot = from.getNormalizedRotation(new Quaternionf())
                .slerp(to.getNormalizedRotation(new Quaternionf()), t);
        // lerp happily extrapolates, so the scale gets a tighter clamp than the position.
        Vector3f scale = from.getScale(new Vector3f()).lerp(to.getScale(new Vector3f()),
                Mth.clamp(t, 0f, 1.1f));

        // The flinch: shoved back and over, then the arm settles.
        pos.add(0, 0.07f * travel, 0.05f * travel - 0.02f * kick);
        Quaternionf extra = new Quaternionf()
                .rotateX(-0.35f * travel - 0.12f * kick) // tilt during the raise, and back when kicked
                .rotateZ(Mth.clamp(raiseVel * 0.025f, -0.3f, 0.3f)); // the spring carrying it
        return new Matrix4f().translation(pos).rotate(extra).rotate(rot).scale(scale)
                .translate(-c.x, -c.y, -c.z);
    }

    /** The open screen's panel, or one made on the spot for the remote's current focus. */
    private static RemotePanel panelFor() {
        // The open screen's panel takes priority; otherwise one panel is kept and rebuilt only
        // when the focus changes.
        if (inspecting && panel != null) {
            return panel;
        }
        ClientSubLevel focus = RemoteClient.focus();
        if (passive == null || passive.target != focus) {
            passive = new RemotePanel(focus);
        }
        return passive;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !RemoteItem.holding(mc.player) || !usable()) {
            return;
        }
        BoxLayout ui = layout();
        BoxElement body = ui.get("body");
        CANVAS.paint(body, g -> paint(g, ui));
    }

    private static void paint(GuiGraphics g, BoxLayout ui) {
        RemotePanel p = panelFor();
        long now = System.currentTimeMillis();
        for (BoxElement e : ui.elements()) {
            if (e.str("group").equals("shell") || e.bool("hidden")) {
                continue;
            }
            String id = e.id();
            if (RemotePanel.BUTTONS.contains(id)) {
                if (p.visible(id)) {
                    boolean hot = inspecting && id.equals(hovered);
                    // Drawn pressed for 150 ms after a click, and shifted down one pixel.
                    boolean down = id.equals(pressed) && now - pressedAt < 150;
                    g.pose().pushPose();
                    g.pose().translate(0, down ? 1 : 0, 0);
                    BoxDraw.button(g, e, e.x(), e.y(), e.w(), e.h(), e.label(), !p.enabled(id), hot || down);
                    g.pose().popPose();
                }
            } else if (RemotePanel.DYNAMIC.contains(id)) {
                BoxDraw.text(g, e, BoxDraw.fit(p.text(id), e.w(), e.ts()), p.color(id, e.color(BoxDraw.WHITE)));
            } else {
                BoxDraw.element(g, e, false, -1, -1);
            }
        }
    }

    /**
     * Returns the highest lift of any raised part containing the point, or 0 on the flat face.
     */
    private static float topAt(float x, float y) {
        float top = 0;
        for (float[] r : lifted) {
            if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3]) {
                top = Math.max(top, r[4]);
            }
        }
        return top;
    }

    /** The button under the cursor, by unprojecting the ray to where it meets the painted face. */
    static String hit(double ndcX, double ndcY) {
        BoxLayout ui = layout();
        if (!haveUi || ui == null) {
            return null;
        }

        Matrix4f back = new Matrix4f(UI_TO_CLIP).invert();
        Vector3f near = back.transformProject((float) ndcX, (float) ndcY, -1f, new Vector3f());
        Vector3f far = back.transformProject((float) ndcX, (float) ndcY, 1f, new Vector3f());
        if (Math.abs(far.z - near.z) < 1e-6f) {
            return null;
        }

        RemotePanel p = panelFor();
        // Goes through the buttons in BUTTONS order, and the first visible match wins.
        for (String id : RemotePanel.BUTTONS) {
            BoxElement e = ui.get(id);
            if (e == null || !p.visible(id)) {
                continue;
            }
            // Uses the lift at the button's centre for the whole button, so a button that is
            // partly raised is tested at a single height.
            float z = topAt(e.x() + e.w() / 2f, e.y() + e.h() / 2f);
            float s = (z - near.z) / (far.z - near.z);
            if (e.contains(near.x + (far.x - near.x) * s, near.y + (far.y - near.y) * s)) {
                return id;
            }
        }
        return null;
    }

}
