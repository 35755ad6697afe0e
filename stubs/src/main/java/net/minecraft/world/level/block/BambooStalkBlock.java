// Stand-in for the game's BambooStalkBlock (not served by any registry): bamboo with its age, leaves and stage properties.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BambooStalkBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 1);
    public static final EnumProperty<BambooLeaves> LEAVES = EnumProperty.create("leaves", BambooLeaves.class);
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);

    public BambooStalkBlock() {
        super(AGE, LEAVES, STAGE);
    }
}
