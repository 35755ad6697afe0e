// Stand-in for the game's Rotation (not served by any registry): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** Turns a horizontal direction clockwise (seen from above) by this rotation; up and down stay. */
    public Direction rotate(Direction direction) {
        Direction out = direction;
        for (int i = 0; i < ordinal(); i++) {
            out = switch (out) {
                case NORTH -> Direction.EAST;
                case EAST -> Direction.SOUTH;
                case SOUTH -> Direction.WEST;
                case WEST -> Direction.NORTH;
                default -> out;
            };
        }
        return out;
    }
}
