// Stand-in for the game's StructurePlaceSettings (not served by any registry): how a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public Rotation getRotation() {
        return rotation;
    }
}
