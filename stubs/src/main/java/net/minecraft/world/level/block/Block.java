// Stand-in for the game's Block (not served by any registry): an id, a state definition and a default state.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;

    /**
     * States get ids here as soon as a block is built, even one never registered; the game numbers
     * the states of the registered blocks instead.
     */
    public Block(Property<?>... properties) {
        stateDefinition = new StateDefinition<>(this, properties);
        defaultState = stateDefinition.any();
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
