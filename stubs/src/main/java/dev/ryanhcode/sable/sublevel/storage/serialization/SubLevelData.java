// Stand-in for the physics add-on's stored sub-level record (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage.serialization;

import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.joml.Vector3d;

/**
 * Id, name, pose, world bounds, the sub-levels saved with it, and the plot's blocks as paletted sections in the
 * game's section codec form (plot.chunks.<local chunk long>.sections.<section y>.block_states), as the mod's
 * StoredSubLevelReader reads them.
 */
public class SubLevelData {
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    private final CompoundTag tag;
    private final UUID uuid;
    private final Pose3d pose;
    private final BoundingBox3d bounds;
    private final List<UUID> dependencies = new ArrayList<>();

    public SubLevelData(CompoundTag tag) {
        this.tag = tag;
        this.uuid = tag.getUUID("uuid");
        CompoundTag p = tag.getCompound("pose");
        ListTag pos = p.getList("position", Tag.TAG_DOUBLE);
        ListTag rot = p.getList("orientation", Tag.TAG_DOUBLE);
        ListTag rp = p.getList("rotation_point", Tag.TAG_DOUBLE);
        ListTag scale = p.getList("scale", Tag.TAG_DOUBLE);
        this.pose = new Pose3d();
        pose.position().set(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        pose.orientation().set(rot.getDouble(0), rot.getDouble(1), rot.getDouble(2), rot.getDouble(3));
        pose.rotationPoint().set(rp.getDouble(0), rp.getDouble(1), rp.getDouble(2));
        pose.scale().set(scale.getDouble(0), scale.getDouble(1), scale.getDouble(2));
        ListTag b = tag.getList("bounds", Tag.TAG_DOUBLE);
        this.bounds = new BoundingBox3d(b.getDouble(0), b.getDouble(1), b.getDouble(2),
                b.getDouble(3), b.getDouble(4), b.getDouble(5));
        for (Tag entry : tag.getList("dependencies", Tag.TAG_INT_ARRAY)) {
            dependencies.add(NbtUtils.loadUUID(entry));
        }
    }

    /** Records a live sub-level; {@code dependencies} is the group saved with it (itself included), or empty. */
    public static SubLevelData capture(ServerSubLevel subLevel, List<UUID> dependencies) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        if (subLevel.getName() != null) {
            tag.putString("display_name", subLevel.getName());
        }
        Pose3dc pose = subLevel.logicalPose();
        CompoundTag p = new CompoundTag();
        p.put("position", doubles(pose.position().x(), pose.position().y(), pose.position().z()));
        p.put("orientation", doubles(pose.orientation().x(), pose.orientation().y(), pose.orientation().z(),
                pose.orientation().w()));
        p.put("rotation_point", doubles(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()));
        p.put("scale", doubles(pose.scale().x(), pose.scale().y(), pose.scale().z()));
        tag.put("pose", p);
        BoundingBox3d b = subLevel.boundingBox() instanceof BoundingBox3d box ? box
                : new BoundingBox3d(pose.position().x(), pose.position().y(), pose.position().z(),
                        pose.position().x(), pose.position().y(), pose.position().z());
        tag.put("bounds", doubles(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()));
        ListTag deps = new ListTag();
        for (UUID id : dependencies) {
            deps.add(NbtUtils.createUUID(id));
        }
        tag.put("dependencies", deps);
        tag.put("plot", plotTag(subLevel));
        return new SubLevelData(tag);
    }

    private static CompoundTag plotTag(ServerSubLevel subLevel) {
        LevelPlot plot = subLevel.getPlot();
        ServerLevel level = subLevel.getLevel();
        CompoundTag chunks = new CompoundTag();
        for (PlotChunkHolder holder : plot.getChunkHolders()) {
            CompoundTag sections = new CompoundTag();
            for (int sy = level.getMinBuildHeight() >> 4; sy <= (level.getMaxBuildHeight() - 1) >> 4; sy++) {
                PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                        Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
                boolean any = false;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState state = level.getBlockState(
                                    new BlockPos(holder.pos().x * 16 + x, sy * 16 + y, holder.pos().z * 16 + z));
                            states.set(x, y, z, state);
                            any |= !state.isAir();
                        }
                    }
                }
                if (any) {
                    CompoundTag section = new CompoundTag();
                    section.put("block_states", BLOCK_STATES.encodeStart(NbtOps.INSTANCE, states).getOrThrow());
                    sections.put(Integer.toString(sy), section);
                }
            }
            ListTag blockEntities = new ListTag();
            for (int x = holder.pos().x * 16; x < holder.pos().x * 16 + 16; x++) {
                for (int z = holder.pos().z * 16; z < holder.pos().z * 16 + 16; z++) {
                    for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                        BlockEntity blockEntity = level.getBlockEntity(new BlockPos(x, y, z));
                        if (blockEntity != null) {
                            blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
                        }
                    }
                }
            }
            CompoundTag chunk = new CompoundTag();
            chunk.put("sections", sections);
            chunk.put("block_entities", blockEntities);
            chunks.put(Long.toString(plot.toLocal(holder.pos()).toLong()), chunk);
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("origin_x", plot.getChunkMin().x);
        tag.putInt("origin_z", plot.getChunkMin().z);
        tag.put("chunks", chunks);
        return tag;
    }

    /** Puts the stored blocks into {@code into}'s plot and moves the rotation point along with the plot. */
    public void placeBlocks(ServerSubLevel into) {
        LevelPlot plot = into.getPlot();
        ServerLevel level = into.getLevel();
        CompoundTag plotTag = tag.getCompound("plot");
        int dx = (plot.getChunkMin().x - plotTag.getInt("origin_x")) * 16;
        int dz = (plot.getChunkMin().z - plotTag.getInt("origin_z")) * 16;
        into.logicalPose().set(pose);
        into.logicalPose().rotationPoint().add(dx, 0, dz);
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ChunkPos global = plot.toGlobal(new ChunkPos(Long.parseLong(key)));
            plot.newEmptyChunk(global);
            CompoundTag sections = chunks.getCompound(key).getCompound("sections");
            for (String sectionKey : sections.getAllKeys()) {
                int sy = Integer.parseInt(sectionKey);
                PalettedContainer<BlockState> states = BLOCK_STATES.parse(NbtOps.INSTANCE,
                                sections.getCompound(sectionKey).get("block_states"))
                        .resultOrPartial(message -> { })
                        .orElseThrow(() -> new IllegalStateException("unreadable section " + sectionKey));
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState state = states.get(x, y, z);
                            if (!state.isAir()) {
                                level.setBlock(new BlockPos(global.x * 16 + x, sy * 16 + y, global.z * 16 + z), state, 3);
                            }
                        }
                    }
                }
            }
            for (Tag entry : chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND)) {
                CompoundTag saved = (CompoundTag) entry;
                BlockPos pos = new BlockPos(global.x * 16 + (saved.getInt("x") & 15), saved.getInt("y"),
                        global.z * 16 + (saved.getInt("z") & 15));
                BlockEntity blockEntity = BlockEntity.loadStatic(pos, level.getBlockState(pos), saved, level.registryAccess());
                if (blockEntity != null) {
                    level.setBlockEntity(blockEntity);
                }
            }
        }
        plot.markChanged();
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(DoubleTag.valueOf(v));
        }
        return list;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return tag.contains("display_name") ? tag.getString("display_name") : null;
    }

    public Pose3dc pose() {
        return pose;
    }

    public BoundingBox3d bounds() {
        return bounds;
    }

    public List<UUID> dependencies() {
        return dependencies;
    }

    public CompoundTag fullTag() {
        return tag;
    }

    /** The chunk a sub-level at this position is filed under. */
    public static ChunkPos holdingChunk(Pose3dc pose) {
        Vector3d p = new Vector3d(pose.position());
        return new ChunkPos(BlockPos.containing(p.x, p.y, p.z));
    }
}
