package com.alsalor.sablecleanup.remote;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.actions.SubLevelActionExecutor;
import com.alsalor.sablecleanup.actions.SubLevelLockData;
import com.alsalor.sablecleanup.actions.SubLevelModerationFlags;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RemotePayloads;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.permissions.SablePerm;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The server side of the remote's grab, carry and drop.
 *
 * A carry ties the grabbed point of the build to a spot in front of the carrier's eye with a free
 * constraint ({@link SableConstraints}); every hold from the client re-ties it at the new spot and
 * orientation. One carrier per build and one build per player. The carry ends, with an
 * {@link RemotePayloads.Ended} to the carrier, on drop, logout, a change of level, the remote
 * leaving the main hand, the build going away or being booted or frozen, or the tie breaking.
 */
public final class RemoteCarry {

    /**
     * Blocks allowed past the range: the grab point is the hit block's centre, not the hit itself,
     * and the player and the build move a little between the client's aim and the server's check.
     */
    private static final double REACH_SLACK = 8.0;

    public static final RemoteCarry INSTANCE = new RemoteCarry();

    /** How far the remote grabs, and the farthest it holds a build. Read on both sides. */
    public static double range() {
        return SableLimits.REMOTE_RANGE.get();
    }

    private static final class Carry {
        final ServerPlayer player;
        final ServerLevel level;
        final ServerSubLevelContainer container;
        final ServerSubLevel subLevel;
        /** The grabbed block's centre, in the build's plot coordinates. */
        final Vector3d plotAnchor;
        PhysicsConstraintHandle handle;

        Carry(ServerPlayer player, ServerLevel level, ServerSubLevelContainer container,
                ServerSubLevel subLevel, Vector3d plotAnchor) {
            this.player = player;
            this.level = level;
            this.container = container;
            this.subLevel = subLevel;
            this.plotAnchor = plotAnchor;
        }
    }

    /** Keyed by the carrier's UUID. */
    private final Map<UUID, Carry> carries = new HashMap<>();

    private RemoteCarry() {}

    /**
     * Starts carrying a build; {@code goal} is the offset from the player's eye to where the
     * grabbed point should be. Returns null when the carry started, else a short reason.
     */
    public String start(ServerPlayer player, UUID subLevelId, Vector3d plotAnchor, Vector3d goal,
            Quaterniond orientation) {
        ServerLevel level = player.serverLevel();
        // The pattern also fails on null, so a level without a server container is refused.
        if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            return "Builds can't be carried in this dimension.";
        }
        SubLevel found = container.getSubLevel(subLevelId);
        // A removed sub-level is refused even if it is still in the container.
        if (!(found instanceof ServerSubLevel sub) || sub.isRemoved()) {
            return "That build isn't loaded.";
        }
        if (!SablePerm.MOVE.has(player)) {
            return "You don't have permission to move builds (sablecleanup.move).";
        }
        // Same rules as Move here: a booted build is locked for moderation and stays put.
        if (SubLevelModerationFlags.getOrCreate(level).isBooted(subLevelId)) {
            return "That build is booted. Un-boot it first.";
        }
        // A frozen build is pinned by its lock, which would fight the carry; the client offers no
        // grab on a frozen build either.
        if (SubLevelLockData.getOrCreate(level).isLockRecorded(subLevelId)) {
            return "That build is frozen. Unfreeze it first.";
        }
        // range() is read from config on every call, so a changed limit applies at once.
        if (grabPoint(sub, plotAnchor).distance(eye(player)) > range() + REACH_SLACK) {
            return "That build is too far away.";
        }
        // The player's own entry is skipped, so re-grabbing a build they already carry is allowed.
        for (Map.Entry<UUID, Carry> entry : carries.entrySet()) {
            if (!entry.getKey().equals(player.getUUID())
                    && entry.getValue().subLevel.getUniqueId().equals(subLevelId)) {
                return "Someone else is carrying that build.";
            }
        }
        if (!SableConstraints.supported()) {
            return "This Sable version can't carry builds.";
        }
        // One build per player: a new grab ends the previous carry. Its Ended is skipped when it is
        // the same build, since that would clear the client's new carry.
        Carry previous = carries.remove(player.getUUID());
        if (previous != null) {
            // null sends no Ended at all; "" ends the old carry silently.
            end(previous, previous.subLevel == sub ? null : "");
        }
        // The anchor is copied, so the carry doesn't share the caller's vector.
        Carry carry = new Carry(player, level, container, sub, new Vector3d(plotAnchor));
        carry.handle = tie(carry, goal, orientation);
        // On failure no carry is recorded, and any previous carry has already ended.
        if (carry.handle == null) {
            return "Couldn't get a hold on that build.";
        }
        // Only a carry with a working constraint enters the map.
        carries.put(player.getUUID(), carry);
        return null;
    }

    /** Tells the client its grab of {@code subLevelId} didn't happen, and why. */
    public void refuse(ServerPlayer player, UUID subLevelId, String reason) {
        // Leaves the map untouched; it only informs the client.
        PayloadHandling.send(player, new RemotePayloads.Ended(subLevelId, reason));
    }

    /** Moves the carried build: re-ties it at eye + goal with the given orientation. */
    public void hold(ServerPlayer player, Vector3d goal, Quaterniond orientation) {
        Carry carry = carries.get(player.getUUID());
        // Hold packets are not checked on arrival, so a corrupt one is dropped here.
        if (carry == null || !RemotePayloads.finite(goal) || !RemotePayloads.finite(orientation)) {
            return;
        }
        // Every hold rechecks all the end conditions before re-tying.
        String broken = broken(carry);
        if (broken == null) {
            // The old constraint goes first, so two never pull at once. If the new tie fails, the
            // build is left untied and the carry ends.
            carry.handle.remove();
            carry.handle = tie(carry, goal, orientation);
            if (carry.handle == null) broken = "Lost hold of the build.";
        }
        if (broken != null) {
            carries.remove(player.getUUID());
            end(carry, broken);
        }
    }

    /** Lets the carried build go; with {@code freeze} it is frozen where it is. */
    public void stop(ServerPlayer player, boolean freeze) {
        // Removed first, so the tick check can't end it a second time.
        Carry carry = carries.remove(player.getUUID());
        if (carry == null) return;
        String broken = broken(carry);
        if (broken != null) {
            end(carry, broken);
            return;
        }
        if (!freeze) {
            end(carry, "");
            return;
        }
        // The permission is asked without the chat line: the refusal goes to the remote instead.
        if (!SablePerm.FREEZE.has(player)) {
            end(carry, "Dropped. You don't have permission to freeze builds (sablecleanup.freeze).");
            return;
        }
        // The constraint is released and the carrier told before the freeze action runs.
        end(carry, "");
        // Stopped first, so it doesn't coast off once unfrozen; then frozen by the freeze action
        // itself, with its checks, message, log and owner notice.
        carry.container.physicsSystem().getPipeline().resetVelocity(carry.subLevel);
        SubLevelActionExecutor.perform(player.createCommandSourceStack(), carry.level,
                carry.subLevel.getUniqueId(), SubLevelAction.TOGGLE_FREEZE, false);
    }

    /** Ties the grabbed point to eye + goal, the distance clamped to the range; null on failure. */
    private static PhysicsConstraintHandle tie(Carry carry, Vector3d goal, Quaterniond orientation) {
        Vector3d offset = new Vector3d(goal);
        // normalize(range) keeps the direction and sets the length. A goal 30 long with range 16
        // becomes 16 long. A zero goal is left alone.
        if (offset.length() > range()) offset.normalize(range());
        Vector3d worldAnchor = eye(carry.player).add(offset);
        try {
            return SableConstraints.free(carry.container.physicsSystem().getPipeline(), carry.subLevel,
                    worldAnchor, carry.plotAnchor, new Quaterniond(orientation).normalize());
        } catch (IllegalStateException e) {
            SableCleanupTools.LOGGER.warn("Couldn't tie {} to the remote",
                    carry.subLevel.getUniqueId(), e);
            return null;
        }
    }

    /** Why the carry can't go on, or null while it can. An empty reason ends it silently. */
    private static String broken(Carry carry) {
        ServerPlayer player = carry.player;
        // Left, or respawned as a new entity: the carrier is gone.
        if (player.server.getPlayerList().getPlayer(player.getUUID()) != player) return "";
        if (player.serverLevel() != carry.level) return "You left the build's dimension, so it was dropped.";
        // The client lets go by itself when the remote leaves the hand.
        if (!RemoteItem.holding(player)) return "";
        ServerSubLevel sub = carry.subLevel;
        // The identity check also catches a different sub-level now registered under the same id.
        if (sub.isRemoved() || carry.container.getSubLevel(sub.getUniqueId()) != sub) return "The build is gone.";
        if (!SablePerm.MOVE.has(player)) return "You can no longer move builds.";
        if (SubLevelModerationFlags.getOrCreate(carry.level).isBooted(sub.getUniqueId())) return "The build was booted.";
        if (SubLevelLockData.getOrCreate(carry.level).isLockRecorded(sub.getUniqueId())) return "The build was frozen.";
        if (carry.handle == null || !carry.handle.isValid()) return "Lost hold of the build.";
        // Same reach rule as start, checked on every tick and every hold.
        if (grabPoint(sub, carry.plotAnchor).distance(eye(player)) > range() + REACH_SLACK) {
            return "The build is out of reach.";
        }
        return null;
    }

    /**
     * Releases the build, records where it ended up, and tells the carrier with {@code message}
     * (empty = silently, null = no Ended at all).
     */
    private static void end(Carry carry, String message) {
        // The constraint is released before anything else.
        if (carry.handle != null) carry.handle.remove();
        ServerSubLevel sub = carry.subLevel;
        UUID id = sub.getUniqueId();
        // The location is recorded only while the build still exists.
        if (!sub.isRemoved()) {
            SubLevelLocationData.getOrCreate(carry.level).recordSeen(id,
                    SubLevelLocationData.posOf(sub), sub.getName());
        }
        if (message != null) {
            PayloadHandling.send(carry.player, new RemotePayloads.Ended(id, message));
        }
    }

    /** The grab point's world position. */
    private static Vector3d grabPoint(SubLevel sub, Vector3dc plotAnchor) {
        // A copy is transformed, because transformPosition overwrites its argument and plotAnchor
        // must stay in plot space.
        return sub.logicalPose().transformPosition(new Vector3d(plotAnchor));
    }

    private static Vector3d eye(ServerPlayer player) {
        return new Vector3d(player.getX(), player.getEyeY(), player.getZ());
    }

    // ------------------------------------------------------------------
    // Ends nobody asked for: checked every tick, and at logout.

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (carries.isEmpty()) return;
        // Collected first and ended after, so nothing ends while the map is being iterated.
        Map<Carry, String> ended = new LinkedHashMap<>();
        // removeIf on the values view removes the map entries themselves.
        carries.values().removeIf(carry -> {
            String why = broken(carry);
            if (why != null) ended.put(carry, why);
            return why != null;
        });
        // Ended only after iteration, in the order the carries were found.
        ended.forEach(RemoteCarry::end);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Released without an Ended: there is no client left to tell.
        Carry carry = carries.remove(event.getEntity().getUUID());
        // A null message means no Ended is sent.
        if (carry != null) end(carry, null);
    }
}
