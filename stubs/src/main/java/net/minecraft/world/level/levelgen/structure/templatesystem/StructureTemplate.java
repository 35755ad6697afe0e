// Stand-in for the game's StructureTemplate (not served by any registry): blocks copied out of a level, saved to and
// loaded from the structure NBT form ({size, palette, blocks, entities, DataVersion}) and placed into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public Vec3i getSize() {
        return size;
    }

    public List<StructureBlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /** Copies the box at {@code corner} of {@code size}, skipping {@code toIgnore} (usually air). Entities aren't kept. */
    public void fillFromWorld(Level level, BlockPos corner, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        blocks.clear();
        this.size = size;
        for (int y = 0; y < size.getY(); y++) {
            for (int z = 0; z < size.getZ(); z++) {
                for (int x = 0; x < size.getX(); x++) {
                    BlockPos at = corner.offset(x, y, z);
                    BlockState state = level.getBlockState(at);
                    // The game sorts the copied blocks into groups (full blocks, blocks with
                    // entity data, the rest), while this stub keeps plain y, z, x scan order.
                    if (toIgnore != null && state.is(toIgnore)) continue;
                    BlockEntity be = level.getBlockEntity(at);
                    CompoundTag nbt = be == null ? null : be.saveWithFullMetadata(level.registryAccess());
                    if (nbt != null) {
                        nbt.remove("x");
                        nbt.remove("y");
                        nbt.remove("z");
                    }
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, nbt));
                }
            }
        }
    }

    public CompoundTag save(CompoundTag tag) {
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int id = index.computeIfAbsent(info.state(), state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return palette.size() - 1;
            });
            CompoundTag block = new CompoundTag();
            block.put("pos", intList(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", id);
            if (info.nbt() != null) block.put("nbt", info.nbt());
            blockList.add(block);
        }
        tag.put("blocks", blockList);
        tag.put("palette", palette);
        tag.put("entities", new ListTag());
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        return NbtUtils.addCurrentDataVersion(tag);
    }

    /** Reads the template; of several palettes ("palettes") the first is used. */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        ListTag palette = tag.contains("palette", Tag.TAG_LIST)
                ? tag.getList("palette", Tag.TAG_COMPOUND)
                : tag.getList("palettes", Tag.TAG_LIST).getList(0);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) states[i] = NbtUtils.readBlockState(blockGetter, palette.getCompound(i));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            int id = block.getInt("state");
            // A state id outside the palette drops the block in this stub, where the game's
            // palette lookup yields air.
            if (id < 0 || id >= states.length) continue;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), states[id],
                    block.contains("nbt") ? block.getCompound("nbt") : null));
        }
    }

    /** Sets every block at {@code pos} + its offset, turned about {@code pivot} by the settings' rotation. */
    public boolean placeInWorld(Level level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        // The pivot, settings and random arguments are ignored here, whatever the method comment
        // says: each block goes at pos plus its offset, unturned. The game's method applies the
        // settings' rotation, mirror and processors, and also places entities.
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            BlockPos at = pos.offset(info.pos());
            level.setBlock(at, info.state(), flags);
            if (info.nbt() != null) {
                CompoundTag nbt = info.nbt().copy();
                nbt.putInt("x", at.getX());
                nbt.putInt("y", at.getY());
                nbt.putInt("z", at.getZ());
                BlockEntity be = BlockEntity.loadStatic(at, info.state(), nbt, level.registryAccess());
                if (be != null) level.setBlockEntity(be);
            }
        }
        return true;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }
}
