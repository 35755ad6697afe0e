/*
 * Keeps at most one copied build per player as a structure-template tag, held in a map in memory
 * and mirrored to a compressed NBT file under the world folder. copy() reads the sub-level's plot
 * bounds into a template, strips stored items unless enabled, tags the result with a name,
 * replaces the player's clip, queues a file write and reports the clip to the client. paste()
 * finds the clip in memory or falls back to the file, checks range and dimension, spawns a rotated
 * sub-level, then records its owner, location and a log entry. Login reloads the file in the
 * background; logout drops only the memory copy.
 */
package com.alsalor.sablecleanup.remote;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.actions.SubLevelRestore;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RemotePayloads;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Quaterniond;
import org.joml.Vector3dc;

/**
 * One copied build per player, taken by the remote's Copy button and pasted
 * later by the Paste button.
 *
 * The copy is captured as a structure template (blocks, block entities and
 * entities; container contents only when enabled) and kept in memory plus one
 * compressed file per player in the world folder. Paste hands the template to
 * SubLevelRestore.spawn, which creates a new sub-level owned by the paster.
 */
public final class RemoteClipboard {

    /**
     * Key of the compound inside the saved template that carries the clip's display name; read()
     * takes the name back from it.
     */
    private static final String META = "sablecleanup_copy";

    /**
     * Maximum distance from the player's eye position to the paste target, read from the config on
     * every call.
     */
    public static double pasteRange() {
        return SableLimits.REMOTE_PASTE_RANGE.get();
    }

    /**
     * Shared instance; its clip map has no locking, and the login handler hands its map update to
     * server.execute instead of writing from the I/O pool.
     */
    public static final RemoteClipboard INSTANCE = new RemoteClipboard();

    /**
     * structure is the whole template tag including the META compound; size is kept separately so
     * the client payload doesn't have to parse it.
     */
    private record Clip(CompoundTag structure, String name, Vec3i size) {}

    /**
     * Keyed by player UUID, so a new copy replaces that player's previous clip.
     */
    private final Map<UUID, Clip> clips = new HashMap<>();
    /** The last file write queued; each new one runs after it, so a later copy is never overwritten. */
    private CompletableFuture<Void> writes = CompletableFuture.completedFuture(null);

    private RemoteClipboard() {}

    public void copy(ServerPlayer player, UUID subLevelId) {
        ServerLevel level = player.serverLevel();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel sub = container == null ? null : container.getSubLevel(subLevelId);
        if (sub == null || sub.isRemoved()) {
            player.sendSystemMessage(Component.literal("That build isn't loaded, so it can't be copied."));
            return;
        }
        BoundingBox3ic bounds = sub.getPlot().getBoundingBox();
        // Plot bounds are inclusive, so each extent is max - min + 1 (minX 10, maxX 14 gives 5);
        // the volume check multiplies as long so that large extents such as 2000 x 2000 x 2000
        // (8,000,000,000) cannot wrap around int.
        Vec3i size = new Vec3i(bounds.maxX() - bounds.minX() + 1,
                bounds.maxY() - bounds.minY() + 1,
                bounds.maxZ() - bounds.minZ() + 1);
        // Refuse builds larger than the configured copy volume.
        if ((long) size.getX() * size.getY() * size.getZ() > SableLimits.REMOTE_MAX_COPY_VOLUME.get()) {
            player.sendSystemMessage(Component.literal("That build is too big to copy ("
                    + size.getX() + " x " + size.getY() + " x " + size.getZ() + ")."));
            return;
        }
        StructureTemplate template = new StructureTemplate();
        // false leaves entities out of the template, and Blocks.AIR is the block to skip, so empty
        // space inside the bounds is not stored.
        template.fillFromWorld(level, new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
                size, false, Blocks.AIR);
        // The saved tag includes the "size" int list that read() later turns back into a Vec3i.
        CompoundTag saved = template.save(new CompoundTag());
        // Strip container contents unless copying items is enabled.
        if (!SableLimits.REMOTE_COPY_ITEMS.get()) {
            // Each block entry's "nbt" compound holds its block-entity data; a block without one
            // yields an empty compound, so the remove is harmless there.
            for (Tag block : saved.getList("blocks", Tag.TAG_COMPOUND)) {
                ((CompoundTag) block).getCompound("nbt").remove("Items");
            }
        }
        // Null or blank names become "Unnamed build"; paste() compares against this exact text so
        // the placeholder is never set as a real name.
        String name = sub.getName() != null && !sub.getName().isBlank()
                ? sub.getName() : "Unnamed build";
        CompoundTag meta = new CompoundTag();
        meta.putString("name", name);
        // Storing the name inside the tag lets it survive the round trip through the file.
        saved.put(META, meta);
        Clip clip = new Clip(saved, name, size);
        // The memory copy is replaced before the file is written, so a paste right after copying
        // never waits on disk.
        clips.put(player.getUUID(), clip);
        // Persist off-thread: one compressed file per player, restored at login.
        Path file = file(player);
        // Failures are logged and swallowed, so the write chain keeps going and the in-memory clip
        // stays usable even when the file cannot be written.
        writes = writes.thenRunAsync(() -> {
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(saved, file);
            } catch (IOException | RuntimeException e) {
                SableCleanupTools.LOGGER.warn("Couldn't save the remote clipboard {}", file, e);
            }
        }, Util.ioPool());
        ActionLog.record(player.server, player.getGameProfile().getName(), "copy",
                ActionLog.Target.of(level, sub), "copied");
        // Tells the client the clip's name and dimensions.
        send(player, clip);
        player.sendSystemMessage(Component.literal(
                "Copied " + name + ". Press Paste on the remote to place it."));
    }

    /**
     * Any turns value works because it is reduced with floorMod: -1 acts like 3 and 5 acts like 1.
     */
    public void paste(ServerPlayer player, Vector3dc target, int turns) {
        // May block on a file read when the clip is not in memory.
        Clip clip = get(player);
        if (clip == null) {
            player.sendSystemMessage(Component.literal(
                    "Nothing copied yet. Point at a build and press Copy first."));
            return;
        }
        // Distance is measured from eye height, not from the player's feet.
        if (target.distance(player.getX(), player.getEyeY(), player.getZ()) > pasteRange()) {
            player.sendSystemMessage(Component.literal("That's too far away to paste."));
            return;
        }
        ServerLevel level = player.serverLevel();
        // A null container also fails this instanceof, so dimensions without Sable sub-levels get
        // the same message.
        if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            player.sendSystemMessage(Component.literal("You can't paste builds in this dimension."));
            return;
        }
        // Rotation is about the vertical axis, 90 degrees per turn.
        Quaterniond orientation = new Quaterniond().rotateY(-Math.PI / 2 * Math.floorMod(turns, 4));
        // spawn returns null when it can't create a build, which is reported as a copy with no
        // blocks.
        ServerSubLevel pasted = SubLevelRestore.spawn(level, container, clip.structure(),
                target, orientation);
        if (pasted == null) {
            player.sendSystemMessage(Component.literal("The copy has no blocks."));
            return;
        }
        // Carry the copied build's name forward.
        if (!clip.name().equals("Unnamed build")) pasted.setName(clip.name());
        // A pasted build belongs to whoever pasted it.
        SubLevelCreatorData.getOrCreate(level).setOwner(level, pasted.getUniqueId(),
                new SubLevelOwner(player.getUUID(), player.getGameProfile().getName(),
                        SubLevelOwner.Source.REPORTED));
        // Record the new build's location right away.
        SubLevelLocationData.getOrCreate(level).recordSeen(pasted.getUniqueId(),
                SubLevelLocationData.posOf(pasted), pasted.getName());
        // Built once so the same location text serves both the log entry and the chat message.
        ActionLog.Target where = ActionLog.Target.of(level, pasted);
        ActionLog.record(player.server, player.getGameProfile().getName(), "paste", where,
                "pasted a copy of " + clip.name());
        player.sendSystemMessage(Component.literal(
                "Pasted " + clip.name() + " at " + where.where() + "."));
    }

    /**
     * Memory first, then disk; a clip read from disk is cached so later pastes skip the file.
     */
    private Clip get(ServerPlayer player) {
        Clip mem = clips.get(player.getUUID());
        if (mem != null) return mem;
        Clip disk = read(player);
        if (disk != null) clips.put(player.getUUID(), disk);
        return disk;
    }

    /** Blocking read of the player's clipboard file; null when missing or unreadable. */
    private static Clip read(ServerPlayer player) {
        Path file = file(player);
        // A missing file is the normal case for players who never copied, so it returns null
        // without logging.
        if (!Files.isRegularFile(file)) return null;
        try {
            // unlimitedHeap puts no size cap on what is read back.
            CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Missing tags don't throw: an absent "size" list reads as 0 x 0 x 0 and an absent
            // name as an empty string.
            ListTag size = saved.getList("size", Tag.TAG_INT);
            return new Clip(saved, saved.getCompound(META).getString("name"),
                    new Vec3i(size.getInt(0), size.getInt(1), size.getInt(2)));
        } catch (IOException | RuntimeException e) {
            SableCleanupTools.LOGGER.warn("Couldn't read the remote clipboard {}", file, e);
            return null;
        }
    }

    /**
     * A null clip is sent as an empty name with zero size.
     */
    private void send(ServerPlayer player, Clip clip) {
        PayloadHandling.send(player, clip == null
                ? new RemotePayloads.Clipboard("", 0, 0, 0)
                : new RemotePayloads.Clipboard(RemotePayloads.clip(clip.name()),
                        clip.size().getX(), clip.size().getY(), clip.size().getZ()));
    }

    /**
     * Resolves to <world>/sablecleanup/clipboard/<player uuid>.nbt.
     */
    private static Path file(ServerPlayer player) {
        return player.server.getWorldPath(LevelResource.ROOT)
                .resolve("sablecleanup").resolve("clipboard")
                .resolve(player.getUUID() + ".nbt");
    }

    // ------------------------------------------------------------------
    // Player lifecycle -- the clipboard survives restarts but costs nothing
    // for players who never copy anything (no file, no memory).

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This cheap check on the server thread avoids queuing any background work for players
        // without a file.
        if (!Files.isRegularFile(file(player))) return;
        // The file is read on the I/O pool and the result applied back on the server thread.
        Util.ioPool().execute(() -> {
            Clip clip = read(player);
            player.server.execute(() -> {
                // Skip when the read failed, when this player object is no longer the one online
                // (logged out or reconnected), or when a clip already exists, so a newer copy made
                // during the read is not replaced by the older file.
                if (clip == null
                        || player.server.getPlayerList().getPlayer(player.getUUID()) != player
                        || clips.containsKey(player.getUUID())) return;
                clips.put(player.getUUID(), clip);
                send(player, clip);
            });
        });
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only memory is freed; the file stays for the next login, and any queued write still
        // completes.
        clips.remove(event.getEntity().getUUID());
    }
}
