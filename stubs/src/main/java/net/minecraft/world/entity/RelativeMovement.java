// Stand-in for the game's RelativeMovement (not served by any registry): which teleport coordinates are relative.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
