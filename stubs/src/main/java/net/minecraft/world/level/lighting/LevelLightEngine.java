// Stand-in for the game's LevelLightEngine (not served by any registry): no light is computed.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
