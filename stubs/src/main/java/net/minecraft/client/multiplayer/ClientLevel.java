// Stand-in for the game's ClientLevel (not served by any registry): the client's copy of a level; in an
// integrated game its blocks and time are read from the server's level of the same dimension (as if synced).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level synced;

    public ClientLevel(ResourceKey<Level> dimension) {
        this(dimension, null);
    }

    /** A level whose blocks, block entities and game time come from {@code synced} (null: its own). */
    public ClientLevel(ResourceKey<Level> dimension, Level synced) {
        super(dimension, true);
        this.synced = synced;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return synced != null ? synced.getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return synced != null ? synced.getBlockEntity(pos) : super.getBlockEntity(pos);
    }

    @Override
    public long getGameTime() {
        return synced != null ? synced.getGameTime() : super.getGameTime();
    }
}
