// Stand-in for the game's NbtUtils (not served by any registry): UUID tags, block-state tags and the data-version stamp.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    /** Data version written into saved structures by this stand-in. */
    public static final int CURRENT_DATA_VERSION = 3955;

    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID id) {
        return new IntArrayTag(UUIDUtil.uuidToIntArray(id));
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4)
            throw new IllegalArgumentException("Expected UUID as an int array of length 4, got " + tag);
        return UUIDUtil.uuidFromIntArray(a.getAsArray());
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", CURRENT_DATA_VERSION);
        return tag;
    }

    /** {Name: block id, Properties: {name: value}}, as produced by BlockState.CODEC. */
    public static CompoundTag writeBlockState(BlockState state) {
        return (CompoundTag) BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow();
    }

    /** The state named by {@code tag}; air when the block is unknown or the tag unreadable. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // Ignores blocks; the game looks the name up through it.
        return BlockState.CODEC.parse(NbtOps.INSTANCE, tag).result().orElseGet(Blocks.AIR::defaultBlockState);
    }
}
