package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.client.SableCleanupKeyMappings;
import com.alsalor.sablecleanup.network.RemotePayloads;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.network.SubLevelActionPayload;
import com.alsalor.sablecleanup.remote.RemoteCarry;
import com.alsalor.sablecleanup.remote.RemoteClipboard;
import com.alsalor.sablecleanup.remote.RemoteItem;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Client side of the remote: it aims with the crosshair, reads the keys and
 * tells the server what to do.
 */
@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT)
public final class RemoteClient {

    /**
     * Ticks the use key must be held while carrying before releasing it drops
     * the build.
     */
    private static final int HOLD_TICKS = 6;

    private RemoteClient() {
    }

    /** Paste reach: the clipboard's range minus a margin. */
    static double pasteRange() {
        return RemoteClipboard.pasteRange() - 6;
    }

    /** A build being carried. */
    static final class Carry {
        final ClientSubLevel subLevel;
        final UUID id;
        /** Grab point on the build, in its own coordinates. */
        final Vector3d plotAnchor;
        /** Orientation of the build, taken at grab and turned while carrying. */
        final Quaterniond orientation;
        /** Distance to the grab point, blocks. Scroll changes it. */
        double distance;
        /** Tick the build was grabbed. */
        final int pressedAt;
        /** Set once the use key was released before the hold threshold. */
        boolean tapped;

        Carry(ClientSubLevel subLevel, Vector3d plotAnchor, Quaterniond orientation, double distance,
                int pressedAt) {
            this.subLevel = subLevel;
            this.id = subLevel.getUniqueId();
            this.plotAnchor = plotAnchor;
            this.orientation = orientation;
            this.distance = distance;
            this.pressedAt = pressedAt;
        }
    }

    /** Package-visible so the remote's screens can read them. */
    static boolean holding;
    static ClientSubLevel aimed;
    static BlockPos aimedHit;
    static Carry carry;

    static RemotePayloads.Info info;

    /** Name and size of what is stored. Empty/null until something is copied. */
    static String clipName = "";
    static Vec3i clipSize;

    /** Paste mode: the piece follows the aim, the turn key turns it a quarter, use stamps, attack quits. */
    static boolean pasting;
    static int pasteTurns;
    static Vector3d pasteCenter;
    static boolean pasteOk;

    private static UUID lookedFor;
    private static int lookAge;

    private static int ticks;
    private static boolean useWasDown;
    private static boolean turning;
    private static float lockYaw;
    private static float lockPitch;

    static boolean active() {
        var mc = Minecraft.getInstance();
        return holding && mc.player != null && mc.screen == null;
    }

    static ClientSubLevel focus() {
        return carry != null ? carry.subLevel : aimed;
    }

    /** Facts about a build, but only while they describe that build (else a stale answer could show). */
    static RemotePayloads.Info infoFor(UUID id) {
        // The info is only returned when it matches the id, so a reply about an earlier build is
        // never shown for a new one.
        return info != null && id != null && info.subLevelId().equals(id) ? info : null;
    }

    /** True when the server says this build allows it. False until it has answered. */
    static boolean can(String perm) {
        var i = focus() != null ? infoFor(focus().getUniqueId()) : null;
        return i != null && i.perms().contains(perm);
    }

    static String name(ClientSubLevel subLevel) {
        var i = infoFor(subLevel.getUniqueId());
        String name = i != null ? i.name() : subLevel.getName();
        return name == null || name.isBlank() ? "Unnamed build" : name;
    }

    // ------------------------------------------------------------- the loop

    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        ticks++;
        if (player == null || mc.level == null) {
            reset();
            return;
        }

        // Only usable while held and when the server knows the remote's channel.
        holding = RemoteItem.holding(player) && player.connection.hasChannel(RemotePayloads.Grab.TYPE);
        if (!holding) {
            RemoteSounds.humming(false);
            // When the remote leaves the hand mid-carry, the build is dropped without being
            // frozen.
            if (carry != null) drop(false);
            pasting = false;
            aimed = null;
            useWasDown = false;
            return;
        }

        aim(mc, player);

        // With a screen open, stop here.
        if (mc.screen != null) {
            // Clearing this means a key released while a screen is open is not read as a carry
            // release once the screen closes.
            useWasDown = false;
            return;
        } else {
            // Every queued click is drained, even the ones not used, so presses made while a
            // screen was open or while pasting are not replayed later.
            int uses = 0;
            while (mc.options.keyUse.consumeClick()) uses++;
            int attacks = 0;
            while (mc.options.keyAttack.consumeClick()) attacks++;
            boolean turnTap = false;
            while (SableCleanupKeyMappings.REMOTE_TURN.consumeClick()) turnTap = true;
            boolean useDown = mc.options.keyUse.isDown();

            if (pasting) {
                // The turn key turns the piece, use stamps, attack quits.
                if (turnTap) {
                    pasteTurns = (pasteTurns + 1) % 4;
                    RemoteSounds.play(RemoteSounds.BUTTON);
                }
                if (attacks > 0) {
                    pasting = false;
                    say("Done pasting.");
                    RemoteSounds.play(RemoteSounds.CLOSE);
                } else if (uses > 0) {
                    paste();
                }
            } else if (carry != null) {
                if (attacks > 0) {
                    drop(true);
                } else if (uses > 0) {
                    drop(false);
                } else if (useWasDown && !useDown) {
                    // Releasing after a hold drops the build; an early release
                    // counts as a tap and keeps carrying.
                    if (ticks - carry.pressedAt > HOLD_TICKS && !carry.tapped) drop(false);
                    else carry.tapped = true;
                }
            } else if (uses > 0) {
                if (player.isShiftKeyDown()) openButtons();
                else if (aimed != null) grab(player);
                else deny("Point at a build first.");
            } else if (attacks > 0) {
                if (aimed != null) toggleFreeze(aimed.getUniqueId());
                else deny("Point at a build to freeze it.");
            }
            // This is recorded after the branches above, so the release test on the next tick
            // compares against this tick's key state.
            useWasDown = useDown;

            if (carry != null) {
                if (carry.subLevel.isRemoved()) {
                    carry = null;
                    say("The build is gone.");
                } else {
                    PacketDistributor.sendToServer(
                        new RemotePayloads.Hold(goal(player, carry.distance), new Quaterniond(carry.orientation)));
                }
            }
            if (pasting) placePaste(player);
        }

        RemoteSounds.humming(carry != null);
        askAbout(focus());
    }

    // ---------------------------------------------------------------- aiming

    /** The build under the crosshair. */
    private static void aim(Minecraft mc, LocalPlayer player) {
        aimed = null;
        aimedHit = null;
        // Aiming is skipped while carrying or pasting, so aimed stays null and the use and attack
        // keys cannot retarget.
        if (carry != null || pasting) return;
        var hit = player.pick(RemoteCarry.range(), 1.0f, false);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return;
        var subLevel = Sable.HELPER.getContainingClient(block.getLocation());
        if (subLevel == null || subLevel.isRemoved()) return;
        aimed = subLevel;
        aimedHit = block.getBlockPos();
    }

    /** Where the held build goes: out along the crosshair, scroll distance. */
    private static Vector3d goal(LocalPlayer player, double distance) {
        Vec3 look = player.getLookAngle();
        // The goal is an offset from the player along the look direction, not a world position.
        return new Vector3d(look.x, look.y, look.z).mul(distance);
    }

    // ----------------------------------------------------------------- hands

    private static void grab(LocalPlayer player) {
        var subLevel = aimed;
        // The anchor is the centre of the block that was hit, not the exact hit point. That gives
        // the server a stable point on the build.
        var pos = aimedHit;
        Vector3d anchor = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

        Pose3dc pose = subLevel.logicalPose();
        Vector3d world = pose.transformPosition(new Vector3d(anchor));
        // The starting distance is kept between 2 and the carry range so it matches the limits
        // used when scrolling.
        double distance = Mth.clamp(
            world.distance(player.getX(), player.getEyeY(), player.getZ()), 2.0, RemoteCarry.range());

        // The orientation is copied here and again on each send, so turning the build never
        // changes the pose or a payload already sent.
        carry = new Carry(subLevel, anchor, new Quaterniond(pose.orientation()), distance, ticks);
        ToolStatus.sent();
        PacketDistributor.sendToServer(
            new RemotePayloads.Grab(carry.id, anchor, goal(player, distance), new Quaterniond(carry.orientation)));
        RemoteSounds.play(RemoteSounds.GRAB);
        RemoteHand.bump(0.8f);
    }

    static void drop(boolean freeze) {
        if (carry == null) return;
        ToolStatus.sent();
        PacketDistributor.sendToServer(new RemotePayloads.Drop(freeze));
        // The frozen flag is set locally straight away so the screen does not show a stale state
        // before the server replies; only the carried build's info is changed.
        if (freeze && info != null && info.subLevelId().equals(carry.id)) info = withFrozen(info, true);
        carry = null;
        RemoteSounds.play(freeze ? RemoteSounds.FREEZE : RemoteSounds.DROP);
        RemoteHand.bump(0.6f);
        // Pushing the age past 40 makes the next askAbout ask the server again at once, so the
        // local guess gets replaced by the real state.
        lookAge = 1000;
    }

    // ---------------------------------------------------------------- freeze

    /** Asks the server to flip the freeze of a build by id. */
    static void toggleFreeze(UUID id) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        ToolStatus.sent();
        PacketDistributor.sendToServer(
            new SubLevelActionPayload(id, levelId(), SubLevelAction.TOGGLE_FREEZE, false));
        // Update the known info now rather than wait for the round trip, but only
        // when it is about this build.
        var known = infoFor(id);
        // The sound below reads known.frozen() from the state before the flip, since known still
        // holds the old info and not the updated copy.
        if (known != null) info = withFrozen(known, !known.frozen());
        RemoteSounds.play(known != null && known.frozen() ? RemoteSounds.UNFREEZE : RemoteSounds.FREEZE);
        RemoteHand.bump(0.7f);
        lookAge = 1000;
    }

    private static RemotePayloads.Info withFrozen(RemotePayloads.Info i, boolean frozen) {
        return new RemotePayloads.Info(i.subLevelId(), i.name(), i.owner(), frozen, i.booted(), i.guarded(), i.perms());
    }

    static ResourceLocation levelId() {
        return Minecraft.getInstance().player.level().dimension().location();
    }

    // -------------------------------------------------- buttons / wheel / paste

    private static void openButtons() {
        RemoteSounds.play(RemoteSounds.OPEN);
        // The hand screen when the hand model is usable, else the flat screen.
        Minecraft.getInstance().setScreen(
            RemoteHand.usable() ? new RemoteHandScreen(aimed) : new RemoteScreen(aimed));
    }

    /** Whether the remote is currently held and usable. */
    public static boolean holdingRemote() {
        return holding;
    }

    /** Whether anything has been copied, so the wheel can say so. */
    public static boolean hasClip() {
        return clipSize != null;
    }

    /** From the wheel: aim it anywhere and click to stamp. */
    public static void pasteFromMenu() {
        startPasting();
    }

    static void startPasting() {
        if (clipSize == null) {
            deny("Nothing copied yet. Point at a build and press Copy.");
            return;
        }
        pasting = true;
        pasteTurns = 0;
    }

    private static void paste() {
        if (pasteCenter == null || !pasteOk) {
            deny("Too far away to paste. Look closer.");
            return;
        }
        ToolStatus.sent();
        PacketDistributor.sendToServer(new RemotePayloads.Paste(new Vector3d(pasteCenter), pasteTurns));
        RemoteSounds.play(RemoteSounds.PASTE);
        RemoteHand.bump(1.0f);
    }

    /** Half-extent of the stored build after the current quarter turns. */
    static Vector3d pasteHalf() {
        // An odd number of quarter turns swaps X and Z. For a 4×3×6 clip and one turn, the
        // half-extent is (3, 1.5, 2).
        boolean sideways = pasteTurns % 2 == 1;
        return new Vector3d(
            (sideways ? clipSize.getZ() : clipSize.getX()) / 2.0,
            clipSize.getY() / 2.0,
            (sideways ? clipSize.getX() : clipSize.getZ()) / 2.0);
    }

    /**
     * Places the paste centre against the aimed face, pushed out along it by the
     * half-extent, and snaps it to half blocks.
     */
    private static void placePaste(LocalPlayer player) {
        if (clipSize == null) {
            pasting = false;
            return;
        }
        Vector3d half = pasteHalf();
        Vector3d eye = new Vector3d(player.getX(), player.getEyeY(), player.getZ());
        var hit = player.pick(pasteRange(), 1.0f, false);

        Vector3d center;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            Vec3 at = block.getLocation();
            var on = Sable.HELPER.getContainingClient(at);
            Direction face = block.getDirection();
            if (on != null) {
                // A hit on a sub-level comes back in that build's own coordinates, so both the
                // point and the face normal are moved into the world before the offset is applied.
                at = on.logicalPose().transformPosition(at);
                Vec3 n = on.logicalPose().transformNormal(
                    new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()));
                // After the build's rotation the normal may no longer lie on an axis, so it is
                // snapped to the nearest face.
                face = Direction.getNearest(n.x, n.y, n.z);
            }
            center = new Vector3d(
                at.x + face.getStepX() * half.x,
                at.y + face.getStepY() * half.y,
                at.z + face.getStepZ() * half.z);
            // On a side face, rest the piece on the level of the hit block.
            if (face.getAxis().isHorizontal()) center.y = Math.floor(at.y) + half.y;
        } else {
            // Nothing hit: put it in front of the eye along the look.
            Vec3 look = player.getLookAngle();
            // When nothing is hit, the piece is placed its largest half-extent plus 4 blocks away,
            // so even a big piece does not overlap the eye.
            double out = Math.max(half.x, Math.max(half.y, half.z)) + 4;
            center = new Vector3d(eye).add(look.x * out, look.y * out, look.z * out);
        }
        // Snapping to half blocks lets both odd and even widths line up with the block grid. For
        // example, 10.3 becomes 10.5 and 10.2 becomes 10.0.
        center.set(Math.round(center.x * 2) / 2.0, Math.round(center.y * 2) / 2.0, Math.round(center.z * 2) / 2.0);

        pasteCenter = center;
        // The range is checked after snapping, so the value sent with the paste is the one that
        // was tested.
        pasteOk = center.distance(eye) <= pasteRange();
    }

    // -------------------------------------------------- knowledge from server

    /** Asks the server about the focused build when it changes, and again every 40 ticks. */
    private static void askAbout(ClientSubLevel subLevel) {
        lookAge++;
        if (subLevel == null) return;
        UUID id = subLevel.getUniqueId();
        // A new request goes out when the focus changes or when more than 40 ticks have passed
        // since the last one. A null focus still ages the counter.
        if (!id.equals(lookedFor) || lookAge > 40) {
            lookedFor = id;
            lookAge = 0;
            PacketDistributor.sendToServer(new RemotePayloads.Look(id));
        }
    }

    /** Holding the item must never work anything in the world except through the remote. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        var player = Minecraft.getInstance().player;
        if (player != null && RemoteItem.holding(player)
                && (event.isAttack() || event.isUseItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (carry == null || !active()) return;
        // Scroll faster the farther out the build is; sprint speeds it up more.
        boolean sprint = Minecraft.getInstance().options.keySprint.isDown();
        // Scroll speed is sqrt(distance/10), clamped between 1 and 5, and four times that while
        // sprinting. At 40 blocks one notch moves the build 2 blocks, or 8 blocks while sprinting.
        double speed = Mth.clamp(Math.sqrt(carry.distance / 10.0), 1.0, 5.0) * (sprint ? 4 : 1);
        // The result stays within the same 2-to-range limits that grab uses.
        carry.distance = Mth.clamp(carry.distance + event.getScrollDeltaY() * speed, 2.0, RemoteCarry.range());
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        var player = Minecraft.getInstance().player;
        // Hold the turn key while carrying to turn the build with the mouse.
        if (carry == null || player == null || !active() || !SableCleanupKeyMappings.REMOTE_TURN.isDown()) {
            turning = false;
            return;
        }
        if (!turning) {
            // First frame of the hold: lock the head, don't rotate from it.
            turning = true;
            lockYaw = player.getYRot();
            lockPitch = player.getXRot();
            return;
        }
        float dYaw = player.getYRot() - lockYaw;
        float dPitch = player.getXRot() - lockPitch;
        if (dYaw == 0 && dPitch == 0) return;
        // Putting the rotation back to the locked angles keeps the camera still while the mouse
        // turns the build; the previous-frame values are shifted by the same amount so
        // interpolation does not swing the view back.
        player.setYRot(lockYaw);
        player.yRotO -= dYaw;
        player.setXRot(lockPitch);
        player.xRotO -= dPitch;

        // The left axis is worked out after the yaw has been reset, so pitch always tilts about
        // the locked head's left side.
        Vec3 left = player.calculateViewVector(0.0f, player.getYRot() - 90.0f);
        // Yaw about the up axis, pitch about the player's left axis.
        carry.orientation.rotateLocalY(Math.toRadians(dYaw));
        carry.orientation.premul(
            new Quaterniond(new AxisAngle4d(Math.toRadians(-dPitch), left.x, left.y, left.z)));
        // Normalising every frame stops small errors from building up in the quaternion over a
        // long turn.
        carry.orientation.normalize();
    }

    // ----------------------------------------------------- server -> client

    public static void onInfo(RemotePayloads.Info payload) {
        info = payload;
    }

    public static void onEnded(RemotePayloads.Ended payload) {
        if (carry != null && carry.id.equals(payload.subLevelId())) carry = null;
        // An empty message means the end was silent, so no refusal is shown.
        if (!payload.message().isEmpty()) deny(payload.message());
    }

    public static void onResourcesReloaded(ResourceManager resources) {
        RemoteModel.reload(resources);
        RemoteStyle.reload();
        RemoteHand.reload();
    }

    /** What is stored now; a size of 0 means nothing. */
    public static void onClipboard(RemotePayloads.Clipboard payload) {
        clipName = payload.name();
        // A clip is treated as present only when x is above zero.
        clipSize = payload.x() > 0 ? new Vec3i(payload.x(), payload.y(), payload.z()) : null;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        // The clip is only cleared on logout; a missing player or level in onTickPre resets
        // everything except the clip.
        clipName = "";
        clipSize = null;
    }

    private static void reset() {
        RemoteSounds.humming(false);
        holding = false;
        aimed = null;
        aimedHit = null;
        carry = null;
        pasting = false;
        useWasDown = false;
        turning = false;
    }

    static void say(String text) {
        ToolStatus.show(text, false);
    }

    /** The confirmation leg of the two-step heavy disassemble. */
    public static void onDisassembleWarning(int blocks, int estimateMs) {
        deny(String.format(
            "%,d blocks: disassembling pauses the server%s. Open the buttons and press it again.",
            blocks,
            estimateMs >= 0 ? " ~" + Math.max(1, Math.round(estimateMs / 1000.0f)) + "s" : ""));
    }

    /** Shows a refusal with the deny sound. */
    static void deny(String text) {
        ToolStatus.show(text, true);
        RemoteSounds.play(RemoteSounds.DENY);
    }
}
