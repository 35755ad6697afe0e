package com.alsalor.sablecleanup.lifetime;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.joml.Vector3dc;

/**
 * Persists the last-seen position of every Sable sub-level the
 * cleanup mod has been told about, together with its sampled stats,
 * group root and the chunk it is filed under.
 *
 * <p>Backed by {@link SavedData} so it lives alongside the world save
 * rather than in a separate file.
 */
public class SubLevelLocationData extends SavedData {

    public static final String ID = "sablecleanup_locations";

    /**
     * {@code sizeX/Y/Z}, mass, blockCount, blockTypeHash are zero when not
     * yet sampled.
     */
    public record Location(BlockPos pos, String label, int sizeX, int sizeY, int sizeZ, float mass, int blockCount,
            long blockTypeHash) {
        public ChunkPos chunkPos() {
            return new ChunkPos(pos);
        }
    }

    private final Map<UUID, Location> locations = new HashMap<>();
    /** Stored as sub-level id → group-root id for grouped sub-levels. */
    private final Map<UUID, UUID> groupRoots = new HashMap<>();
    /** Stored as sub-level id → packed chunk position this ship is filed under. */
    private final Map<UUID, Long> filedUnder = new HashMap<>();

    public static SubLevelLocationData getOrCreate(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SubLevelLocationData::new,
                        SubLevelLocationData::load),
                ID);
    }

    private static SubLevelLocationData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubLevelLocationData data = new SubLevelLocationData();
        ListTag list = tag.getList("locations", Tag.TAG_COMPOUND);
        for (Tag t : list) {
            CompoundTag ct = (CompoundTag) t;
            UUID id = ct.getUUID("id");
            BlockPos pos = new BlockPos(
                    ct.getInt("pos_x"), ct.getInt("pos_y"), ct.getInt("pos_z"));
            // A missing label stays null instead of becoming an empty string, so save writes the
            // key back only when a label was actually set.
            String label = ct.contains("label") ? ct.getString("label") : null;
            int sizeX = ct.getInt("sz_x");
            int sizeY = ct.getInt("sz_y");
            int sizeZ = ct.getInt("sz_z");
            float mass = ct.getFloat("mass");
            int blocks = ct.getInt("blk_ct");
            long typeHash = ct.getLong("blk_hash");
            data.locations.put(id, new Location(pos, label, sizeX, sizeY, sizeZ, mass, blocks, typeHash));
            // Group root and filing chunk are optional keys, and only entries that carried them
            // are restored into the side maps.
            if (ct.hasUUID("group_root")) data.groupRoots.put(id, ct.getUUID("group_root"));
            if (ct.contains("filed_under")) data.filedUnder.put(id, ct.getLong("filed_under"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        this.locations.forEach((id, loc) -> {
            CompoundTag ct = new CompoundTag();
            ct.putUUID("id", id);
            ct.putInt("pos_x", loc.pos().getX());
            ct.putInt("pos_y", loc.pos().getY());
            ct.putInt("pos_z", loc.pos().getZ());
            if (loc.label() != null) ct.putString("label", loc.label());
            // Stats are written only when sizeX is non-zero, so an unsampled entry carries no size
            // keys and loads back as zeros, which keeps it unsampled.
            if (loc.sizeX() != 0) {
                ct.putInt("sz_x", loc.sizeX());
                ct.putInt("sz_y", loc.sizeY());
                ct.putInt("sz_z", loc.sizeZ());
                ct.putFloat("mass", loc.mass());
            }
            // Block count and type hash are gated separately from bounds, since recordStats and
            // recordSizeDetails can stamp them at different times.
            if (loc.blockCount() != 0) {
                ct.putInt("blk_ct", loc.blockCount());
                ct.putLong("blk_hash", loc.blockTypeHash());
            }
            UUID groupRoot = this.groupRoots.get(id);
            if (groupRoot != null) ct.putUUID("group_root", groupRoot);
            Long fileKey = this.filedUnder.get(id);
            if (fileKey != null) ct.putLong("filed_under", fileKey);
            list.add(ct);
        });
        tag.put("locations", list);
        return tag;
    }

    /** Always writes position and label; sampled stats are preserved if already known. */
    public void recordSeen(UUID id, BlockPos pos, String label) {
        // Stats default to zero when the id is new, which marks them as not yet sampled.
        Location existing = this.locations.get(id);
        int sx = existing != null ? existing.sizeX() : 0;
        int sy = existing != null ? existing.sizeY() : 0;
        int sz = existing != null ? existing.sizeZ() : 0;
        float m = existing != null ? existing.mass() : 0f;
        int bc = existing != null ? existing.blockCount() : 0;
        long bth = existing != null ? existing.blockTypeHash() : 0L;
        update(id, new Location(pos, label, sx, sy, sz, m, bc, bth));
    }

    /** Stamp bounds + mass on an existing entry, or no-op if unknown. */
    public void recordStats(UUID id, int sizeX, int sizeY, int sizeZ, float mass) {
        Location existing = this.locations.get(id);
        // Stats are not recorded for an id that recordSeen or recordIfUnknown has not stored yet.
        if (existing == null) return;
        update(id, new Location(existing.pos(), existing.label(),
                sizeX, sizeY, sizeZ, mass, existing.blockCount(), existing.blockTypeHash()));
    }

    /** Stamp block count + type hash on an existing entry, or no-op if unknown. */
    public void recordSizeDetails(UUID id, int blockCount, long blockTypeHash) {
        Location existing = this.locations.get(id);
        if (existing == null) return;
        update(id, new Location(existing.pos(), existing.label(),
                existing.sizeX(), existing.sizeY(), existing.sizeZ(), existing.mass(),
                blockCount, blockTypeHash));
    }

    private void update(UUID id, Location loc) {
        // Map.put returns the previous value, so the entry is only marked dirty when the stored
        // record really changed; re-recording an identical location writes nothing.
        if (!loc.equals(this.locations.put(id, loc))) this.setDirty();
    }

    /** Write position and label with zeroed stats, only if the entry doesn't exist yet. */
    public void recordIfUnknown(UUID id, BlockPos pos, String label) {
        if (!this.locations.containsKey(id)) {
            this.locations.put(id, new Location(pos, label, 0, 0, 0, 0f, 0, 0L));
            this.setDirty();
        }
    }

    public Optional<Location> get(UUID id) {
        return Optional.ofNullable(this.locations.get(id));
    }

    public void forget(UUID id) {
        // Side maps are cleared first without marking dirty, because save only writes entries that
        // exist in locations.
        this.groupRoots.remove(id);
        this.filedUnder.remove(id);
        if (this.locations.remove(id) != null) this.setDirty();
    }

    public void recordGroupRoot(UUID id, UUID root) {
        // A null root removes the mapping instead of storing null, so the dirty check compares the
        // removed value with null.
        UUID prev = root == null ? this.groupRoots.remove(id) : this.groupRoots.put(id, root);
        if (!Objects.equals(prev, root)) this.setDirty();
    }

    public UUID groupRoot(UUID id) {
        return this.groupRoots.get(id);
    }

    /** The chunk this ship is filed under, or null. */
    public ChunkPos filedUnder(UUID id) {
        Long key = this.filedUnder.get(id);
        return key == null ? null : new ChunkPos(key);
    }

    public void recordFiledUnder(UUID id, ChunkPos chunk) {
        // The chunk is filed only for ids that already have a location, so the side map never
        // holds ids that save would not write.
        if (!this.locations.containsKey(id)) return;
        // Boxing the key lets equals compare it with the previous value from put, which may be
        // null on first filing.
        if (!Long.valueOf(chunk.toLong()).equals(this.filedUnder.put(id, chunk.toLong()))) {
            this.setDirty();
        }
    }

    /**
     * Chunks carrying this ship's family — its own spot, plus the spot of its
     * group root and of every member sharing that root. Duplicate chunks
     * collapse via the de-dup.
     */
    public List<ChunkPos> familyChunks(UUID id) {
        // An ungrouped ship uses its own id as root, so the scan below also finds members that
        // name this ship as their root.
        UUID root = this.groupRoots.getOrDefault(id, id);
        // LinkedHashSet drops repeated chunks but keeps order: own chunk first, then the root's,
        // then the members' in map order.
        LinkedHashSet<ChunkPos> out = new LinkedHashSet<>();
        // Ids with no stored location add no chunk.
        this.get(id).ifPresent(loc -> out.add(loc.chunkPos()));
        this.get(root).ifPresent(loc -> out.add(loc.chunkPos()));
        this.groupRoots.forEach((member, memberRoot) -> {
            if (memberRoot.equals(root)) this.get(member).ifPresent(loc -> out.add(loc.chunkPos()));
        });
        return List.copyOf(out);
    }

    public Set<UUID> getAllKnownIds() {
        return Set.copyOf(this.locations.keySet());
    }

    /** Convenience: extract a current block position from a live sub-level. */
    public static BlockPos posOf(SubLevel subLevel) {
        // BlockPos.containing floors each coordinate, so -0.5 maps to block -1, not 0.
        Vector3dc pos = subLevel.logicalPose().position();
        return BlockPos.containing(pos.x(), pos.y(), pos.z());
    }
}
