// Stand-in for the game's BambooLeaves (not served by any registry): the leaves state of a bamboo stalk.
package net.minecraft.world.level.block.state.properties;

public enum BambooLeaves {
    NONE,
    SMALL,
    LARGE
}
