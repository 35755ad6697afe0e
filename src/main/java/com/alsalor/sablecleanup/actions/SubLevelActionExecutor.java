package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.network.BulkActionPayload;
import com.alsalor.sablecleanup.network.DisassembleWarningPayload;
import com.alsalor.sablecleanup.network.LevelIds;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RenameSubLevelPayload;
import com.alsalor.sablecleanup.network.SchematicBearingWarningPayload;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.network.SubLevelActionPayload;
import com.alsalor.sablecleanup.unloaded.UnloadedSubLevelLoader;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server-side dispatcher for sub-level actions sent from the GUI or commands. Every entry point
 * quietly returns when the server, level or container can't be resolved, so a stale level id
 * yields no message.
 */
public final class SubLevelActionExecutor {

    private static final int MAX_NAME_LENGTH = 64;

    private SubLevelActionExecutor() {}

    public static void execute(CommandSourceStack actor, SubLevelActionPayload payload) {
        MinecraftServer server = actor.getServer();
        if (server == null) return;
        ServerLevel level = LevelIds.find(server, payload.levelId());
        if (level == null) return;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        // Single actions from the GUI arrive with overwrite false even when force is set, so a
        // confirmed disassemble still won't overwrite; only perform passes force through as
        // overwrite.
        UnloadedSubLevelLoader.INSTANCE.resolve(level, container, payload.subLevelId(), holdTicks(payload.action()),
                subLevel -> runAction(actor, level, container, subLevel, payload.action(), payload.force(), false),
                reason -> actor.sendSystemMessage(Component.literal("Couldn't load that sub-level: " + reason)));
    }

    /**
     * Apply a bulk action across a selection by starting a queued job ({@link BulkJobs}). Only delete,
     * freeze, boot and disassemble are offered in bulk. Safeguarded sub-levels are skipped, and so are
     * disassembles of children whose group root is also in the selection.
     */
    public static void executeBulk(CommandSourceStack actor, BulkActionPayload payload) {
        MinecraftServer server = actor.getServer();
        if (server == null) return;
        ServerLevel level = LevelIds.find(server, payload.levelId());
        if (level == null) return;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        switch (payload.action()) {
            case DELETE, TOGGLE_FREEZE, TOGGLE_BOOT, DISASSEMBLE -> {
                SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
                Map<UUID, UUID> groupRoots = SubLevelGroups.computeRoots(container);
                Set<UUID> batch = new HashSet<>(payload.subLevelIds());
                List<UUID> todo = new ArrayList<>();
                for (UUID id : payload.subLevelIds()) {
                    // Skip disassembling a child whose root is in the same batch; the root's disassemble covers it.
                    UUID root = groupRoots.get(id);
                    // The child is skipped only when its root is a different id that is also in
                    // the batch; a root is its own entry and never matches this test.
                    if (payload.action() == SubLevelAction.DISASSEMBLE
                            && root != null && !root.equals(id) && batch.contains(root)) continue;
                    // Safeguarded sub-levels are left out of bulk actions.
                    if (flags.isSafeguarded(id)) continue;
                    todo.add(id);
                }
                BulkJobs.INSTANCE.start(actor, level, container, payload.action(), todo);
            }
            default -> actor.sendSystemMessage(Component.literal("That action isn't available in bulk."));
        }
    }

    /**
     * Apply one bulk item against its live sub-level, re-checking the safeguard at execution time
     * (so a safeguard set mid-job still protects). Logs the result and returns true if it actually applied.
     */
    static boolean applyBulkItem(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
                                 SubLevel subLevel, SubLevelAction action,
                                 Map<SubLevelOwner, Integer> ownersAffected, boolean force) {
        UUID id = subLevel.getUniqueId();
        SubLevelOwner owner = SubLevelCreatorData.getOrCreate(level).getOwner(id);
        SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
        ActionLog.Target target = ActionLog.Target.of(level, subLevel);
        // When the disassemble listener fires it logs the real outcome itself, so it isn't logged twice here.
        final boolean[] folding = {false};
        String result;
        try {
            // The safeguard is read again here, not trusted from executeBulk's filter, because the
            // job may run ticks after the selection was made.
            result = flags.isSafeguarded(id) ? null : switch (action) {
                case DELETE -> {
                    // A refused delete yields null and is logged as "skipped"; no backup is taken
                    // for it.
                    if (!canDelete(actor, level, container, subLevel)) yield null;
                    SubLevelBackups.backup(level, List.of(subLevel)); // snapshot before it's gone
                    container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
                    yield "deleted";
                }
                // Freeze is skipped on booted sub-levels, because the boot owns their freeze
                // state, and when lock data isn't supported; both cases count as skipped.
                case TOGGLE_FREEZE -> (!flags.isBooted(id) && SubLevelLockData.supported())
                        ? (SubLevelLockData.getOrCreate(level).toggle(id) ? "now frozen" : "now unfrozen") : null;
                // Boot has no precondition in bulk and always counts as applied.
                case TOGGLE_BOOT -> flags.toggleBoot(subLevel) ? "now booted" : "now un-booted";
                case DISASSEMBLE -> {
                    // The whole family is backed up first, since disassembling the root takes its
                    // children with it.
                    SubLevelBackups.backup(level, SubLevelGroups.family(container, subLevel));
                    boolean direct = SubLevelDisassembler.disassembleWithChildren(actor, level, container, subLevel, force,
                            outcome -> { folding[0] = true; log(actor, action, target, "bulk: " + outcome); });
                    // When disassembly doesn't finish directly, the result is null and the
                    // listener reports the real outcome later.
                    yield direct ? "disassembled" : null;
                }
                default -> null; // not offered in bulk
            };
        } catch (Exception e) {
            // Any exception counts as a skip and is logged, so the remaining items in the job
            // still run.
            result = null; // one bad sub-level doesn't kill the job
            SableCleanupTools.LOGGER.warn("Bulk {} failed on {}", action, id, e);
        }
        // When the listener fired, this returns false so the item isn't counted as applied here,
        // and the owner tally is left unchanged.
        if (folding[0]) return false; // the listener already logged the disassemble's real result
        log(actor, action, target, "bulk: " + (result != null ? result : "skipped"));
        // Sub-levels with no recorded owner are still acted on but aren't counted for notices.
        if (result != null && owner != null) {
            // Count affected sub-levels per notice recipient.
            ownersAffected.merge(OwnerNotices.recipient(owner), 1, Integer::sum);
        }
        return result != null;
    }

    public static void executeRename(CommandSourceStack actor, RenameSubLevelPayload payload) {
        MinecraftServer server = actor.getServer();
        if (server == null) return;
        ServerLevel level = LevelIds.find(server, payload.levelId());
        if (level == null) return;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        UnloadedSubLevelLoader.INSTANCE.resolve(level, container, payload.subLevelId(),
                subLevel -> rename(actor, level, subLevel, payload.newName()),
                reason -> actor.sendSystemMessage(Component.literal("Couldn't load that sub-level: " + reason)));
    }

    private static void rename(CommandSourceStack actor, ServerLevel level, SubLevel subLevel, String requestedName) {
        String trimmed = requestedName.trim();
        // Surrounding whitespace is trimmed; a blank name clears it (null), and a name longer than
        // 64 chars is cut to the first 64.
        String newName = trimmed.isEmpty() ? null : (trimmed.length() > MAX_NAME_LENGTH ? trimmed.substring(0, MAX_NAME_LENGTH) : trimmed);
        // The old name is read before setName so the log and the notice can show "old" -> "new".
        String oldName = subLevel.getName();
        ActionLog.Target target = ActionLog.Target.of(level, subLevel);
        subLevel.setName(newName);
        // A null name shows as "" on either side, e.g. "" -> "Ship" for a first naming.
        String change = "\"" + (oldName != null ? oldName : "") + "\" -> \"" + (newName != null ? newName : "") + "\"";
        ActionLog.record(actor.getServer(), actor.getTextName(), "rename", target, change);
        OwnerNotices.notify(actor.getServer(), SubLevelCreatorData.getOrCreate(level).getOwner(subLevel.getUniqueId()),
                actor.getTextName(), "Your sub-level at " + target.where() + " was renamed " + change + " by " + actor.getTextName() + ".");
        // Refresh the cached name so an unloaded sub-level shows the new name.
        SubLevelLocationData.getOrCreate(level).recordSeen(subLevel.getUniqueId(),
                SubLevelLocationData.posOf(subLevel), newName);
        actor.sendSystemMessage(Component.literal(newName != null ? "Renamed to \"" + newName + "\"." : "Name cleared."));
    }

    /** Resolves the id then runs the action; if the sub-level is unloaded, {@link UnloadedSubLevelLoader}
     *  loads it first and holds it for {@link #holdTicks} ticks. */
    public static void perform(CommandSourceStack actor, ServerLevel level, UUID id, SubLevelAction action, boolean force) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        // Errors from loading reach the actor as a chat message; the action itself then never
        // runs.
        UnloadedSubLevelLoader.INSTANCE.resolve(
                level, container, id, holdTicks(action),
                subLevel -> runAction(actor, level, container, subLevel, action, force, force),
                reason -> actor.sendSystemMessage(Component.literal("Couldn't load that sub-level: " + reason)));
    }

    /** Ticks to hold a just-loaded sub-level so the action can run to completion. */
    static int holdTicks(SubLevelAction action) {
        // DISASSEMBLE holds for 34 ticks and TELEPORT for 20; every other action gets 0, meaning
        // no hold after load.
        return switch (action) {
            case DISASSEMBLE -> SubLevelDisassembler.FOLD_HOLD_TICKS;
            case TELEPORT -> 20;
            default -> 0;
        };
    }

    private static void withPlayer(CommandSourceStack actor, Consumer<ServerPlayer> action) {
        ServerPlayer player = actor.getPlayer();
        if (player == null) {
            actor.sendSystemMessage(Component.literal("Only a player can do that."));
        } else {
            action.accept(player);
        }
    }

    /**
     * confirmed skips the size warning and the schematic contraption warning; overwrite is passed
     * only to the disassembler.
     */
    private static void runAction(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
                                  SubLevel subLevel, SubLevelAction action, boolean confirmed, boolean overwrite) {
        UUID id = subLevel.getUniqueId();
        SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
        ActionLog.Target target = ActionLog.Target.of(level, subLevel);
        SubLevelOwner owner = SubLevelCreatorData.getOrCreate(level).getOwner(id);

        // Safeguard blocks the destructive actions (delete / disassemble); the other actions still run.
        if (flags.isSafeguarded(id) && (action == SubLevelAction.DELETE || action == SubLevelAction.DISASSEMBLE)) {
            actor.sendSystemMessage(Component.literal("Can't " + action.name().toLowerCase()
                    + ": this sub-level is safeguarded. Remove the guard first."));
            log(actor, action, target, "refused (safeguarded)");
            return;
        }

        // Disassembling a huge structure pauses the server; warn and require a confirmation pass
        // before proceeding.
        if (action == SubLevelAction.DISASSEMBLE && !confirmed) {
            // The block count covers the whole family, since that's what disassembleWithChildren
            // removes.
            int blocks = SubLevelDisassembler.countBlocks(level, SubLevelGroups.family(container, subLevel));
            DisassembleSpeed speed = DisassembleSpeed.get(actor.getServer());
            if (speed.shouldWarn(blocks)) {
                // A client with the warning channel gets a dialog; console and vanilla clients get
                // a chat line instead.
                if (actor.getPlayer() != null && PayloadHandling.hasChannel(actor.getPlayer(), DisassembleWarningPayload.TYPE)) {
                    PayloadHandling.send(actor.getPlayer(), new DisassembleWarningPayload(id, blocks, speed.estimateMs(blocks)));
                } else {
                    int ms = speed.estimateMs(blocks);
                    actor.sendSystemMessage(Component.literal(String.format(
                            "%,d blocks: this pauses the server%s. Add force to go ahead.", blocks,
                            ms >= 0 ? " for about " + Math.max(1, Math.round(ms / 1000f)) + "s" : "")));
                }
                // Nothing is logged on this path; the warning isn't recorded as an action.
                return; // not executed yet (warned); the actor re-sends with force to go ahead
            }
        }

        boolean disassembled = false;
        // acted stays true for actions that don't report refusal; only freeze and move-here set
        // it.
        boolean acted = true;
        final boolean[] folding = {false}; // set when the disassemble listener reports the outcome itself
        switch (action) {
            case DELETE -> deleteSubLevel(actor, level, container, subLevel);
            case TOGGLE_FREEZE -> acted = toggleFreeze(actor, level, subLevel);
            case TOGGLE_BOOT -> toggleBoot(actor, level, subLevel);
            case DISASSEMBLE -> {
                // The backup is taken before the call even when it ends up refused.
                SubLevelBackups.backup(level, SubLevelGroups.family(container, subLevel)); // snapshot before it's gone
                // If the listener fires, it logs and notifies with the real outcome.
                disassembled = SubLevelDisassembler.disassembleWithChildren(actor, level, container, subLevel, overwrite,
                        outcome -> {
                            folding[0] = true;
                            log(actor, action, target, outcome);
                            // The listener notifies the owner only on a full "disassembled"
                            // outcome; other outcomes are logged but not sent to the owner.
                            if (outcome.equals("disassembled")) {
                                OwnerNotices.notify(actor.getServer(), owner, actor.getTextName(),
                                        "Your sub-level " + target.label() + " at " + target.where() + ": " + actionName(action)
                                                + " by " + actor.getTextName() + " (" + outcome + ").");
                            }
                        });
            }
            case TELEPORT -> withPlayer(actor, player -> teleport(player, level, subLevel));
            case TELEPORT_TO_PLOT -> withPlayer(actor, player -> teleportToPlot(player, level, subLevel));
            case MOVE_SUBLEVEL_TO_PLAYER -> {
                boolean[] moved = {false}; // a lambda can't assign the local `acted`
                withPlayer(actor, player -> moved[0] = moveSubLevelToPlayer(player, level, container, subLevel));
                // With no player, moved stays false, so the move logs as "refused".
                acted = moved[0];
            }
            case SAVE_SCHEMATIC -> saveSchematic(actor, level, container, subLevel, confirmed);
            case TOGGLE_IGNORE -> toggleIgnore(actor, level, subLevel);
            case TOGGLE_SAFEGUARD -> toggleSafeguard(actor, level, subLevel);
            case RESET_MOMENTUM -> resetMomentum(actor, level, container, subLevel);
        }
        // This skips the read-back log and the notice below, so neither is sent twice.
        if (folding[0]) return; // already logged + notified by the listener
        // Result label read back from the state, so the log can't claim a success the action refused.
        String result = switch (action) {
            // Deletion is read from the container, so any refusal inside deleteSubLevel shows up
            // as "refused" without a return value.
            case DELETE -> container.getSubLevel(id) == null ? "deleted" : "refused"; // still here = refused
            // The freeze state is read back from the lock data rather than the toggle's return,
            // and is reported only when the toggle ran.
            case TOGGLE_FREEZE -> !acted ? "refused" : SubLevelLockData.getOrCreate(level).isLockRecorded(id) ? "now frozen" : "now unfrozen";
            case TOGGLE_BOOT -> flags.isBooted(id) ? "now booted" : "now un-booted";
            case DISASSEMBLE -> disassembled ? "disassembled" : "refused";
            case SAVE_SCHEMATIC -> "requested"; // the actual outcome is reported to the actor in chat
            case TOGGLE_IGNORE -> flags.isIgnored(id) ? "now ignored" : "now flagged again";
            case TOGGLE_SAFEGUARD -> flags.isSafeguarded(id) ? "now guarded" : "now unguarded";
            case RESET_MOMENTUM -> "stopped";
            // Teleports land here; they always report "done", because withPlayer's refusal isn't
            // fed back.
            default -> acted ? "done" : "refused";
        };
        log(actor, action, target, result);

        // Tell the sub-level's owner only about actions that change or move it, and only when not refused.
        boolean notable = switch (action) {
            // A DISASSEMBLE that reaches here wasn't reported by the listener, so "refused" skips
            // the notice.
            case DELETE, TOGGLE_FREEZE, TOGGLE_BOOT, DISASSEMBLE, MOVE_SUBLEVEL_TO_PLAYER -> !result.equals("refused");
            default -> false;
        };
        if (notable) {
            OwnerNotices.notify(actor.getServer(), owner, actor.getTextName(),
                    "Your sub-level " + target.label() + " at " + target.where() + ": " + actionName(action)
                            + " by " + actor.getTextName() + " (" + result + ").");
        }
    }

    private static void log(CommandSourceStack actor, SubLevelAction action, ActionLog.Target target, String result) {
        ActionLog.record(actor.getServer(), actor.getTextName(), actionName(action), target, result);
    }

    public static String actionName(SubLevelAction action) {
        return switch (action) {
            case TELEPORT -> "teleport to";
            case TELEPORT_TO_PLOT -> "teleport to plot";
            case MOVE_SUBLEVEL_TO_PLAYER -> "move here";
            case SAVE_SCHEMATIC -> "save schematic";
            // Lower-cases the enum name, drops a leading "toggle_" and turns underscores into
            // spaces, e.g. TOGGLE_FREEZE -> "freeze", RESET_MOMENTUM -> "reset momentum".
            default -> action.name().toLowerCase(Locale.ROOT).replaceFirst("^toggle_", "").replace('_', ' ');
        };
    }

    /** Whether a bulk delete may go ahead: the same checks {@link #deleteSubLevel} refuses on, plus the safeguard. */
    private static boolean canDelete(CommandSourceStack actor, ServerLevel level, SubLevelContainer container, SubLevel subLevel) {
        SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
        // This has to stay in step with deleteSubLevel's checks, or bulk and single delete would
        // disagree on what gets removed.
        if (flags.isBooted(subLevel.getUniqueId()) || flags.isSafeguarded(subLevel.getUniqueId())) return false; // booted / guarded
        if (!SubLevelAttachmentCheck.findAttached(container, subLevel).isEmpty()) return false;               // other sub-levels attached
        // The hazard search uses the plot-space bounding box, not the world pose.
        return SubLevelEntityHazardCheck.findHazards(level, subLevel.getPlot().getBoundingBox()).isEmpty();   // active contraptions inside
    }

    static void deleteSubLevel(CommandSourceStack actor, ServerLevel level, SubLevelContainer container, SubLevel subLevel) {
        if (SubLevelModerationFlags.getOrCreate(level).isBooted(subLevel.getUniqueId())) {
            actor.sendSystemMessage(Component.literal("Can't delete: this sub-level is booted (locked for moderation). Un-boot it first."));
            return;
        }
        // Deleting a sub-level that others are physically attached to would orphan and destroy them too,
        // so refuse and ask for them to be detached first.
        Collection<SubLevel> attached = SubLevelAttachmentCheck.findAttached(container, subLevel);
        if (!attached.isEmpty()) {
            actor.sendSystemMessage(Component.literal("Can't delete: " + attached.size()
                    + " other sub-level(s) are physically attached to this one (e.g. a propeller or turret) - deleting would orphan and destroy them too. Detach them first."));
            return;
        }
        // Active Create contraptions inside the footprint would be destroyed with it; refuse up front.
        Collection<Entity> hazards = SubLevelEntityHazardCheck.findHazards(level, subLevel.getPlot().getBoundingBox());
        if (!hazards.isEmpty()) {
            actor.sendSystemMessage(Component.literal("Can't delete: " + hazards.size()
                    + " active Create contraption(s) (e.g. a spinning propeller bearing or windmill) are inside this sub-level - deleting would destroy them. Stop/retract them first."));
            return;
        }
        // Read the label while the sub-level still exists.
        String label = ActionLog.Target.of(level, subLevel).label();
        SubLevelBackups.backup(level, List.of(subLevel)); // snapshot before it's removed
        container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        actor.sendSystemMessage(Component.literal("Deleted " + label
                + (SableLimits.BACKUP_DAYS.get() > 0 ? " (backed up first)." : ".")));
    }

    private static boolean toggleFreeze(CommandSourceStack actor, ServerLevel level, SubLevel subLevel) {
        if (!SubLevelLockData.supported()) {
            actor.sendSystemMessage(Component.literal("Freeze isn't supported with this Sable version."));
            return false;
        }
        // A booted sub-level's freeze state is managed by the boot; don't toggle it here.
        if (SubLevelModerationFlags.getOrCreate(level).isBooted(subLevel.getUniqueId())) {
            actor.sendSystemMessage(Component.literal("This sub-level is booted - un-boot it to change its freeze state."));
            return false;
        }
        boolean nowFrozen = SubLevelLockData.getOrCreate(level).toggle(subLevel.getUniqueId());
        actor.sendSystemMessage(Component.literal(nowFrozen ? "Sub-level frozen." : "Sub-level unfrozen."));
        return true;
    }

    /** Resets the velocity of every sub-level in the family and records where each one stopped.
     *  Doesn't freeze or move anything. */
    private static void resetMomentum(CommandSourceStack actor, ServerLevel level, SubLevelContainer container, SubLevel subLevel) {
        List<SubLevel> family = SubLevelGroups.family(container, subLevel);
        PhysicsPipeline pipeline = ((ServerSubLevelContainer) container).physicsSystem().getPipeline();
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        for (SubLevel member : family) {
            // Only velocity is reset; position and pins are left as they are, and the recorded
            // position is wherever each member is right now.
            pipeline.resetVelocity((ServerSubLevel) member);
            locations.recordSeen(member.getUniqueId(), SubLevelLocationData.posOf(member), member.getName());
        }
        actor.sendSystemMessage(Component.literal("Momentum reset"
                + (family.size() > 1 ? " (with " + (family.size() - 1) + " connected sub-level(s))" : "")
                + ", stopped at " + SubLevelLocationData.posOf(subLevel).toShortString() + "."
                + " Teleport to it now."  ));
    }

    private static void toggleBoot(CommandSourceStack actor, ServerLevel level, SubLevel subLevel) {
        boolean nowBooted = SubLevelModerationFlags.getOrCreate(level).toggleBoot(subLevel);
        actor.sendSystemMessage(Component.literal(nowBooted
                ? "Sub-level booted: locked and frozen for moderation."
                : "Sub-level un-booted."));
    }

    private static void toggleIgnore(CommandSourceStack actor, ServerLevel level, SubLevel subLevel) {
        boolean nowIgnored = SubLevelModerationFlags.getOrCreate(level).toggleIgnore(subLevel.getUniqueId());
        actor.sendSystemMessage(Component.literal(nowIgnored
                ? "Sub-level marked as reviewed - won't be flagged for moderation."
                : "Sub-level moderation flag cleared."));
    }

    /** Toggles the safeguard. Delete and disassemble are refused on a safeguarded sub-level, and bulk
     *  actions skip it. */
    private static void toggleSafeguard(CommandSourceStack actor, ServerLevel level, SubLevel subLevel) {
        boolean nowGuarded = SubLevelModerationFlags.getOrCreate(level).toggleSafeguard(subLevel.getUniqueId());
        actor.sendSystemMessage(Component.literal(nowGuarded
                ? "Sub-level safeguarded - protected from bulk actions and accidental deletion."
                : "Safeguard removed."));
    }

    private static void teleport(ServerPlayer player, ServerLevel level, SubLevel subLevel) {
        Vector3dc center = subLevel.logicalPose().position();
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        // Half-extents in blocks: the box spans min..max inclusive, so a 1-block box (min == max)
        // gives 0.5.
        double hx = (bounds.maxX() - bounds.minX() + 1) * 0.5;
        double hy = (bounds.maxY() - bounds.minY() + 1) * 0.5;
        double hz = (bounds.maxZ() - bounds.minZ() + 1) * 0.5;

        // Land on the side facing the player's current position, 2 blocks clear of the bounding box.
        double dx = player.getX() - center.x();
        double dy = player.getY() - center.y();
        double dz = player.getZ() - center.z();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);

        double destX, destY, destZ;
        // When the player is within 0.01 of the center there's no usable direction, so the landing
        // falls back to the +Z face.
        if (len < 0.01) {
            destX = center.x(); destY = center.y(); destZ = center.z() + hz + 2.0; // default: +Z side
        } else {
            double nx = dx / len, ny = dy / len, nz = dz / len;
            // The distance along the unit direction to each face pair; a near-zero component means
            // that face is never hit, so it can't be the minimum.
            double tx = Math.abs(nx) > 1.0e-9 ? hx / Math.abs(nx) : Double.MAX_VALUE;
            double ty = Math.abs(ny) > 1.0e-9 ? hy / Math.abs(ny) : Double.MAX_VALUE;
            double tz = Math.abs(nz) > 1.0e-9 ? hz / Math.abs(nz) : Double.MAX_VALUE;
            // Slab test: the smallest t is where the ray leaves the box. For example, with
            // half-extents (3,1,5) and direction (1,0,0), t = 3, so the landing is 5 from the
            // center.
            double t = Math.min(tx, Math.min(ty, tz)); // center to the nearest face along the approach
            destX = center.x() + nx * (t + 2.0);
            destY = center.y() + ny * (t + 2.0);
            destZ = center.z() + nz * (t + 2.0);
        }

        // Face the sub-level's center.
        double faceDX = center.x() - destX;
        double faceDY = center.y() - destY;
        double faceDZ = center.z() - destZ;
        double horizLen = Math.sqrt(faceDX * faceDX + faceDZ * faceDZ);
        // Minecraft yaw is 0 facing +Z and grows toward -X, hence atan2(-x, z). Pitch is positive
        // looking down, hence the negated atan2.
        float yaw = (float) Math.toDegrees(Math.atan2(-faceDX, faceDZ));
        float pitch = (float) -Math.toDegrees(Math.atan2(faceDY, horizLen));

        // An empty relative set makes every coordinate and the rotation absolute.
        player.teleportTo(level, destX, destY, destZ, Set.of(), yaw, pitch);
    }

    private static void teleportToPlot(ServerPlayer player, ServerLevel level, SubLevel subLevel) {
        BlockPos center = subLevel.getPlot().getCenterBlock();
        // Block center plus 0.5 on each axis; the player keeps their current look direction.
        player.teleportTo(level, center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.literal(
                "Teleported to plot at " + center.toShortString()
                        + ". Use /sablecleanup again to return to the management GUI."));
    }

    /**
     * Offset that moves a family's combined box in front of a player along their horizontal look
     * direction, 2 blocks clear of its near face, with its bottom at the player's feet.
     */
    static Vector3d moveHereOffset(ServerPlayer player, List<SubLevel> family) {
        Vector3d[] box = box(family); // union AABB of the whole family
        Vector3d min = box[0];
        Vector3d max = box[1];
        Vector3d center = new Vector3d(min).add(max).mul(0.5);
        Vector3d half = new Vector3d(max).sub(min).mul(0.5);

        double yaw = Math.toRadians(player.getYRot());
        // Horizontal only: pitch is ignored, so looking up or down still places the family level
        // in front.
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);                        // player's horizontal forward
        // When a forward component is near zero, its face can't be hit and is left out of the min;
        // only one of dx and dz can be that small, so t stays finite.
        double t = Math.min(Math.abs(dx) > 1.0e-9 ? half.x / Math.abs(dx) : Double.MAX_VALUE,
                Math.abs(dz) > 1.0e-9 ? half.z / Math.abs(dz) : Double.MAX_VALUE); // dist to the near horizontal face
        // Put the near face 2 blocks in front of the player.
        Vector3d target = new Vector3d(player.getX() + dx * (t + 2.0), player.getY() + half.y, player.getZ() + dz * (t + 2.0));

        return target.sub(center); // translate the whole family by this
    }

    /** Union AABB (min = row 0, max = row 1) of every family member's current logical footprint. */
    static Vector3d[] box(List<SubLevel> family) {
        // Seeded with the extreme values so the first member sets both corners; an empty family
        // returns an inverted box (min > max).
        Vector3d min = new Vector3d(Double.MAX_VALUE);
        Vector3d max = new Vector3d(-Double.MAX_VALUE);
        for (SubLevel member : family) {
            BoundingBox3ic b = member.getPlot().getBoundingBox();
            // Each member's extent is centered on its logical pose position and ignores rotation,
            // so a rotated member's true world box can be larger.
            Vector3d half = new Vector3d(b.maxX() - b.minX() + 1, b.maxY() - b.minY() + 1, b.maxZ() - b.minZ() + 1).mul(0.5);
            Vector3dc pos = member.logicalPose().position();
            min.min(new Vector3d(pos).sub(half));
            max.max(new Vector3d(pos).add(half));
        }
        return new Vector3d[] { min, max };
    }

    private static boolean moveSubLevelToPlayer(ServerPlayer player, ServerLevel level, SubLevelContainer container,
                                                SubLevel subLevel) {
        UUID id = subLevel.getUniqueId();
        // A booted sub-level is locked for moderation and isn't moved.
        if (SubLevelModerationFlags.getOrCreate(level).isBooted(id)) {
            player.sendSystemMessage(Component.literal("Can't move: this sub-level is booted. Un-boot it first."));
            return false;
        }
        List<SubLevel> family = SubLevelGroups.family(container, subLevel);     // selected + everything attached
        // The offset is computed from the family's box before moveFamily changes any position.
        boolean anyFrozen = moveFamily(level, container, family, moveHereOffset(player, family));
        // The whole family moves together; say so when it has more than one member.
        player.sendSystemMessage(Component.literal(
                (family.size() > 1
                        ? "Moved in front of you with " + (family.size() - 1) + " connected sub-level(s)"
                        : "Sub-level moved in front of you")
                        + (anyFrozen ? ", still frozen." : ".")));
        return true;
    }

    /**
     * Move a whole sub-level family by {@code offset}: unpin every member, teleport it, stop its velocity,
     * pin it at the new place and record the new position. Returns whether any member was frozen.
     */
    static boolean moveFamily(ServerLevel level, SubLevelContainer container, List<SubLevel> family, Vector3dc offset) {
        SubLevelLockData locks = SubLevelLockData.getOrCreate(level);
        // Pins are cleared before teleporting, or the lock would hold members at their old spot;
        // re-pinning below keeps frozen ones fixed at the new place.
        family.forEach(locks::unpin);                                             // clear so we can physically move
        // Freeze status is read after unpinning; this relies on unpin leaving the recorded lock in
        // place.
        boolean anyFrozen = family.stream().anyMatch(member -> locks.isLockRecorded(member.getUniqueId()));
        PhysicsPipeline pipeline = ((ServerSubLevelContainer) container).physicsSystem().getPipeline();
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        for (SubLevel member : family) {
            Vector3d newPos = new Vector3d(member.logicalPose().position()).add(offset);
            // The orientation is copied so the teleport keeps each member's rotation and only
            // translates it.
            Quaterniond orientation = new Quaterniond(member.logicalPose().orientation());
            pipeline.teleport((ServerSubLevel) member, newPos, orientation);
            pipeline.resetVelocity((ServerSubLevel) member);                      // no coasting after the move
            // Every member is pinned at the destination, frozen or not, so the move doesn't drift.
            locks.pinAt((ServerSubLevel) member, newPos, orientation);            // pin at the destination
            locations.recordSeen(member.getUniqueId(),
                    BlockPos.containing(newPos.x, newPos.y, newPos.z), member.getName()); // keep cached pos fresh
        }
        return anyFrozen;
    }

    /** Saves the sub-level as a Create schematic. With the flatten rule on, folded-in children are saved
     *  into it via {@link #saveFlatSchematic}; otherwise a group root's save area is widened to cover its
     *  whole family. Unless {@code confirmed}, active contraptions in the family trigger a warning and
     *  the save stops. */
    private static void saveSchematic(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
                                      SubLevel subLevel, boolean confirmed) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        UUID id = subLevel.getUniqueId();
        boolean flatten = SableRule.FLATTEN_SCHEMATICS.enabled();
        // Folded children are computed only under the flatten rule; otherwise the list stays empty
        // and unused.
        List<SubLevelGroups.Folded> folded = flatten ? SubLevelGroups.foldedUnder(container, subLevel) : List.of();
        List<SubLevel> family;
        if (flatten) {
            family = new ArrayList<>(List.of(subLevel));
            folded.forEach(f -> family.add(f.subLevel()));
        } else {
            // Only the root of a group saves with its attachments; any other member saves alone.
            boolean group = id.equals(SubLevelGroups.computeRoots(container).get(id));
            // In the non-flatten path, family.get(0) is taken to be the selected sub-level, since
            // the widening loop below skips index 0.
            family = group ? SubLevelGroups.family(container, subLevel) : List.of(subLevel);
        }

        // Warn before saving over live contraptions.
        if (!confirmed) {
            int contraptions = 0;
            for (SubLevel part : family) contraptions += SubLevelEntityHazardCheck.findHazards(level, part.getPlot().getBoundingBox()).size();
            // Without a player there's no warning and no message; the save simply stops.
            if (contraptions > 0) {
                if (actor.getPlayer() != null) {
                    PayloadHandling.send(actor.getPlayer(), new SchematicBearingWarningPayload(id, contraptions));
                }
                return;
            }
        }

        BlockPos corner1 = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        BlockPos corner2 = new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ());
        // cutOff is set only by clamping in the non-flatten widening path.
        boolean cutOff = false;
        if (flatten) {
            // The flat path starts from the parent's own box; folded children are merged into the
            // file afterwards, not into the save area.
            saveFlatSchematic(actor, level, container, subLevel, corner1, corner2, folded);
            return;
        }
        if (family.size() > 1) { // widen the saved area to cover the whole attached family
            // Map each member's plot corners through world space into the parent's plot space.
            Pose3dc parentPose = subLevel.logicalPose();
            int minX = corner1.getX(), minY = corner1.getY(), minZ = corner1.getZ();
            int maxX = corner2.getX(), maxY = corner2.getY(), maxZ = corner2.getZ();
            for (SubLevel member : family.subList(1, family.size())) {
                BoundingBox3ic mb = member.getPlot().getBoundingBox();
                // The bits of corner 0..7 pick min or max on x, y and z, covering all 8 corners of
                // the member's box.
                for (int corner = 0; corner < 8; corner++) {
                    // A voxel box spans [min, max+1) on each axis, so its true corner is at max+1.
                    Vec3 plotCorner = new Vec3(
                            (corner & 1) == 0 ? mb.minX() : mb.maxX() + 1,
                            (corner >> 1 & 1) == 0 ? mb.minY() : mb.maxY() + 1,
                            (corner >> 2 & 1) == 0 ? mb.minZ() : mb.maxZ() + 1);
                    // Plot to world through the member's pose, then world into the parent's plot
                    // through the inverse parent pose.
                    Vec3 p = parentPose.transformPositionInverse(member.logicalPose().transformPosition(plotCorner));
                    // Round outward to the blocks the rotated parts occupy.
                    minX = Math.min(minX, Mth.floor(p.x));
                    minY = Math.min(minY, Mth.floor(p.y));
                    minZ = Math.min(minZ, Mth.floor(p.z));
                    // ceil-1 turns an exclusive edge back into an inclusive block index, e.g. an
                    // edge at 12.0 becomes 11 and one at 12.3 becomes 12.
                    maxX = Math.max(maxX, Mth.ceil(p.x) - 1);
                    maxY = Math.max(maxY, Mth.ceil(p.y) - 1);
                    maxZ = Math.max(maxZ, Mth.ceil(p.z) - 1);
                }
            }
            // Keep the area inside this sub-level's own plot and the build height; note when that trims anything.
            int plotMinX = subLevel.getPlot().getChunkMin().getMinBlockX();
            int plotMinZ = subLevel.getPlot().getChunkMin().getMinBlockZ();
            int plotMaxX = subLevel.getPlot().getChunkMax().getMaxBlockX();
            int plotMaxZ = subLevel.getPlot().getChunkMax().getMaxBlockZ();
            int clampedMinX = Math.max(minX, plotMinX), clampedMaxX = Math.min(maxX, plotMaxX),
                    clampedMinZ = Math.max(minZ, plotMinZ), clampedMaxZ = Math.min(maxZ, plotMaxZ),
                    clampedMinY = Math.max(minY, level.getMinBuildHeight()),
                    clampedMaxY = Math.min(maxY, level.getMaxBuildHeight() - 1);
            if (clampedMinX != minX || clampedMaxX != maxX || clampedMinZ != minZ || clampedMaxZ != maxZ
                    || clampedMinY != minY || clampedMaxY != maxY) cutOff = true;
            corner1 = new BlockPos(clampedMinX, clampedMinY, clampedMinZ);
            corner2 = new BlockPos(clampedMaxX, clampedMaxY, clampedMaxZ);
        }

        // Name the file after the sub-level, or the start of its id when it has no name.
        String name = subLevel.getName() != null ? subLevel.getName() : id.toString().substring(0, 8);
        CreateCompat.SavedSchematic result = CreateCompat.saveSchematic(level, corner1, corner2, name);
        // A null result from CreateCompat is taken to mean Create is absent.
        if (result == null) {
            actor.sendSystemMessage(Component.literal("Save as schematic needs Create installed - it isn't on this server."));
            return;
        }
        if (family.size() == 1) {
            actor.sendSystemMessage(Component.literal("Saved schematic to " + result.file()));
            return;
        }
        // -1 means the file couldn't be read back; that still fits into the message as a number.
        int nested = countNestedSubLevels(result.file());
        actor.sendSystemMessage(Component.literal("Saved schematic with " + nested + " of " + (family.size() - 1)
                + " attached sub-level(s) to " + result.file()
                + (cutOff ? ". Some of the family reaches past the parent's plot area and may be cut off." : "")
                + (nested > family.size() - 1 ? ". It also picked up "
                + (nested - (family.size() - 1)) + " unrelated sub-level(s) overlapping the saved area." : "")));
    }

    /** Saves a flat schematic: Create's schematic of the parent's area, then the folded sub-levels are
     *  written into the file by {@link SchematicFlattener}. For a group root, reports how many family
     *  members weren't folded in. */
    private static void saveFlatSchematic(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
                                          SubLevel subLevel, BlockPos corner1, BlockPos corner2,
                                          List<SubLevelGroups.Folded> folded) {
        UUID id = subLevel.getUniqueId();
        String name = subLevel.getName() != null ? subLevel.getName() : id.toString().substring(0, 8);
        CreateCompat.SavedSchematic result = CreateCompat.saveSchematic(level, corner1, corner2, name);
        if (result == null) {
            actor.sendSystemMessage(Component.literal("Save as schematic needs Create installed - it isn't on this server."));
            return;
        }
        try {
            // Folded children are written relative to corner1, the same origin Create used for the
            // file.
            SchematicFlattener.flattenFile(result.file(), level, corner1, folded);
        } catch (IOException e) {
            SableCleanupTools.LOGGER.error("Couldn't flatten schematic {}", result.file(), e);
            actor.sendSystemMessage(Component.literal("Saved " + result.file()
                    + ", but folding the rotors in failed - see server log."));
            // The file saved by Create stays on disk even when flattening fails.
            return;
        }
        // Only a group root has family members that can have been left out.
        boolean isRoot = id.equals(SubLevelGroups.computeRoots(container).get(id));
        // Family members not folded in, e.g. a family of 4 with 2 folded gives 4 - 1 - 2 = 1 left
        // out.
        int notFolded = isRoot ? SubLevelGroups.family(container, subLevel).size() - 1 - folded.size() : 0;
        actor.sendSystemMessage(Component.literal("Saved flat schematic"
                + (folded.isEmpty() ? "" : " with " + folded.size() + " rotor(s) folded in")
                + " to " + result.file()
                + (notFolded > 0 ? ". " + notFolded + " sub-level(s) linked by rope, spring or dock were left out "
                + "- turn off \"" + SableRule.FLATTEN_SCHEMATICS.label
                + "\" in Rules to keep them as sub-levels." : "")));
    }

    /** Reads the saved .nbt back to count the sub-levels it bundled (the sub_levels list). */
    private static int countNestedSubLevels(Path file) {
        try {
            net.minecraft.nbt.CompoundTag schematic = NbtIo.readCompressed(
                    file, NbtAccounter.unlimitedHeap());
            // Only compound entries are counted; a missing list gives 0.
            return schematic.getList("sub_levels", Tag.TAG_COMPOUND).size();
        } catch (IOException e) {
            return -1; // unreadable
        }
    }
}
