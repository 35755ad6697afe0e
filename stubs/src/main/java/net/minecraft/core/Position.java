// Stand-in for the game's Position (not served by any registry): anything with double x, y, z (Vec3 implements it).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
