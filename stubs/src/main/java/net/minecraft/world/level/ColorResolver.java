// Stand-in for the game's ColorResolver (not served by any registry): a biome tint function, unused by the stand-ins.
package net.minecraft.world.level;

public interface ColorResolver {
}
