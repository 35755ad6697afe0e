package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.platform.SableAssemblyPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Puts a backed-up structure into the world as a brand-new sub-level.
 *
 * <p>An empty sub-level is allocated, the structure is placed into its plot, and the sub-level is then teleported
 * to its destination. Each restore makes a fresh sub-level, so restoring twice gives two independent copies.
 */
public final class SubLevelRestore {

    private SubLevelRestore() {
    }

    /** Reads a backup off disk and restores it where it was ({@code whereItWas}), or in front of the player. */
    public static void restore(CommandSourceStack actor, String fileName, boolean whereItWas) {
        ServerPlayer player = actor.getPlayer();
        if (!whereItWas && player == null) {
            actor.sendSystemMessage(Component.literal("Only a player can restore \"here\". From the console, restore it where it was."));
            return;
        }
        Path file = SubLevelBackups.file(actor.getServer(), fileName);
        if (file == null) {
            actor.sendSystemMessage(Component.literal("That backup doesn't exist any more."));
            return;
        }
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            actor.sendSystemMessage(Component.literal("Couldn't read that backup: " + e.getMessage()));
            return;
        }
        CompoundTag meta = tag.getCompound(SubLevelBackups.META);
        // Restoring in place needs a recorded pose. Otherwise there is no spot, so refuse rather than drop it somewhere wrong.
        if (whereItWas && !meta.contains("pos")) {
            actor.sendSystemMessage(Component.literal("This backup is from before positions were saved, so it can only be restored here."));
            return;
        }
        ServerLevel level = whereItWas
                ? actor.getServer().getLevel(ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.parse(meta.getString("dim"))))
                : player.serverLevel();
        // A missing dimension or a level without Sable's server container both end here, before
        // anything is allocated.
        if (level == null || !(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            actor.sendSystemMessage(Component.literal("Can't restore: the dimension it was in isn't available."));
            return;
        }
        StructureTemplate template = level.getStructureManager().readStructure(tag);
        Vec3i size = template.getSize();

        // The sub-level starts at an identity pose; it is moved only after its blocks are in place
        // and its centre of mass is known.
        ServerSubLevel subLevel = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d());
        BlockPos at = placeInPlot(level, subLevel.getPlot(), template, size);

        // No centre of mass means no blocks were placed; drop the empty sub-level again.
        Vector3dc center = subLevel.getMassTracker().getCenterOfMass();
        // A null centre of mass means no blocks were placed, so the empty sub-level is removed
        // instead of being left behind.
        if (center == null) {
            container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            actor.sendSystemMessage(Component.literal("Nothing to restore: that backup has no blocks."));
            return;
        }

        // Where the structure goes. "where it was" replays the saved pose, "here" puts it in front of the player.
        Vector3d position;
        Quaterniond orientation;
        if (whereItWas) {
            Pose3d saved = new Pose3d();
            saved.position().set(vector(meta.getList("pos", Tag.TAG_DOUBLE)));
            saved.rotationPoint().set(vector(meta.getList("rotation_point", Tag.TAG_DOUBLE)));
            ListTag q = meta.getList("rotation", Tag.TAG_DOUBLE);
            saved.orientation().set(q.getDouble(0), q.getDouble(1), q.getDouble(2), q.getDouble(3));
            // Move the centre of mass from the new plot into the old plot's coordinates, then through the saved pose.
            int[] min = meta.getIntArray("min");
            // The mass centre minus the new corner and plus the saved "min" corner gives the same
            // point in the old plot; e.g. centre x 1004.5, at x 1000 and min x 200 give 204.5.
            Vector3d oldPlot = new Vector3d(center).sub(at.getX(), at.getY(), at.getZ()).add(min[0], min[1], min[2]);
            position = saved.transformPosition(oldPlot);
            orientation = new Quaterniond(saved.orientation());
        } else {
            position = inFrontOf(player, size);
            orientation = new Quaterniond();
        }
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
        // The logical pose, the physics body and the last pose are all set, so none of them holds
        // the identity pose from allocation.
        container.physicsSystem().getPipeline().teleport(subLevel, position, orientation);
        subLevel.updateLastPose();

        // The old name.
        if (meta.contains("name")) {
            subLevel.setName(meta.getString("name"));
        }

        // The saved owner, with their UUID if one was saved. An unrecognised source name falls back to GUESSED;
        // a backup without an owner leaves the new sub-level with none.
        if (meta.contains("owner")) {
            SubLevelOwner.Source source;
            try {
                // valueOf throws on an empty or unknown name, and that case falls back to GUESSED.
                source = SubLevelOwner.Source.valueOf(meta.getString("owner_source"));
            } catch (IllegalArgumentException e) {
                source = SubLevelOwner.Source.GUESSED;
            }
            SubLevelCreatorData.getOrCreate(level).setOwner(level, subLevel.getUniqueId(),
                    new SubLevelOwner(meta.hasUUID("owner_id") ? meta.getUUID("owner_id") : null,
                            meta.getString("owner"), source));
        } else {
            // Clears any creator entry for the new id, so a backup without an owner leaves the
            // sub-level with none.
            SubLevelCreatorData.getOrCreate(level).forget(subLevel.getUniqueId());
        }

        SubLevelLocationData.getOrCreate(level).recordSeen(subLevel.getUniqueId(), SubLevelLocationData.posOf(subLevel), subLevel.getName());

        ActionLog.Target target = ActionLog.Target.of(level, subLevel);
        ActionLog.record(actor.getServer(), actor.getTextName(), "restore", target, "restored from " + fileName + (whereItWas ? " where it was" : " here"));
        actor.sendSystemMessage(Component.literal("Restored " + target.label() + " at " + target.where() + (whereItWas ? " (where it was)." : ".")));
    }

    /**
     * Places a structure into the world as a fresh sub-level with the given orientation, centred on
     * {@code center}. Returns null if the structure has no blocks.
     */
    public static ServerSubLevel spawn(ServerLevel level, ServerSubLevelContainer container, CompoundTag structure,
                                       Vector3dc center, Quaterniond orientation) {
        StructureTemplate template = level.getStructureManager().readStructure(structure);
        Vec3i size = template.getSize();

        ServerSubLevel subLevel = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d());
        BlockPos at = placeInPlot(level, subLevel.getPlot(), template, size);

        // The sub-level's own centre of mass, read back from the blocks just placed.
        Vector3dc centerOfMass = subLevel.getMassTracker().getCenterOfMass();
        if (centerOfMass == null) {
            container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            return null;
        }

        // Shift so the middle of the structure's box, rotated with the sub-level, lands on the requested centre.
        Vector3d boxMiddle = new Vector3d(at.getX() + size.getX() / 2.0, at.getY() + size.getY() / 2.0,
                at.getZ() + size.getZ() / 2.0);
        // Offsets are taken from the centre of mass, which is where the pose sits, and are rotated
        // like the body; e.g. an unrotated box middle 2 blocks above the centre of mass puts the
        // position 2 below center.
        Vector3d position = new Vector3d(center).sub(orientation.transform(boxMiddle.sub(centerOfMass)));

        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
        container.physicsSystem().getPipeline().teleport(subLevel, position, orientation);
        subLevel.updateLastPose();
        return subLevel;
    }

    /**
     * Places the template around the centre of the sub-level's plot. Returns the position of the structure's
     * corner.
     */
    private static BlockPos placeInPlot(ServerLevel level, LevelPlot plot, StructureTemplate template, Vec3i size) {
        BlockPos center = plot.getCenterBlock();
        // The corner is clamped to the minimum build height, so a tall structure grows upward
        // instead of going below the world.
        BlockPos at = new BlockPos(center.getX() - size.getX() / 2,
                Math.max(level.getMinBuildHeight(), center.getY() - size.getY() / 2),
                center.getZ() - size.getZ() / 2);

        // Make sure every plot chunk the structure covers exists before placing it.
        ChunkPos min = new ChunkPos(at);
        // max uses size minus 1, the last block covered, so a structure exactly one chunk wide
        // never touches the next chunk.
        ChunkPos max = new ChunkPos(at.offset(size.getX() - 1, 0, size.getZ() - 1));
        for (int x = min.x; x <= max.x; x++) {
            for (int z = min.z; z <= max.z; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                // Only chunks that are missing are created, so existing plot chunks are not
                // replaced.
                if (plot.getChunkHolder(plot.toLocal(pos)) == null) {
                    plot.newEmptyChunk(pos);
                }
            }
        }

        // Sable's on-place handling is switched off while the template is placed.
        SableAssemblyPlatform.INSTANCE.setIgnoreOnPlace(level, true);
        try {
            // Only clients are updated: blocks are placed without causing neighbour block updates.
            template.placeInWorld(level, at, at, new StructurePlaceSettings(), level.getRandom(), Block.UPDATE_CLIENTS);
        } finally {
            SableAssemblyPlatform.INSTANCE.setIgnoreOnPlace(level, false);
        }
        return at;
    }

    private static Vector3d inFrontOf(ServerPlayer player, Vec3i size) {
        double yaw = Math.toRadians(player.getYRot());
        // Half the wider side plus 3 blocks, e.g. a 10-wide structure is centred 8 blocks ahead of
        // the player.
        double reach = Math.max(size.getX(), size.getZ()) / 2.0 + 3.0;
        return new Vector3d(player.getX() - Math.sin(yaw) * reach,
                player.getY() + size.getY() / 2.0,
                player.getZ() + Math.cos(yaw) * reach);
    }

    private static Vector3d vector(ListTag list) {
        return new Vector3d(list.getDouble(0), list.getDouble(1), list.getDouble(2));
    }
}
