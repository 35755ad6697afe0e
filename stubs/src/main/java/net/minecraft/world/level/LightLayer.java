// Stand-in for the game's LightLayer (not served by any registry).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
