// Stand-in for the game's BlockEntity (not served by any registry): a block's extra data kept as NBT at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    /** Rebuilds a block entity from saved NBT (the "id" names its type); null when the tag has no id. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        String id = tag.getString("id");
        if (id.isEmpty()) return null;
        BlockEntity entity = state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock b
                ? b.newBlockEntity(pos, state) : new BlockEntity(BlockEntityType.of(id), pos, state);
        entity.loadWithComponents(tag, registries);
        return entity;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        data = tag.copy();
        data.remove("id");
        data.remove("x");
        data.remove("y");
        data.remove("z");
    }

    /** The saved data with the type id and position, as written to structure files. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", type.id());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        return data.copy();
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public ModelData getModelData() {
        return ModelData.EMPTY;
    }
}
