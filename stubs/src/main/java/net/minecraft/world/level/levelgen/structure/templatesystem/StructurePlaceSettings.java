// Stand-in for the game's StructurePlaceSettings (not served by any registry): how a template is placed; the mod
// places templates as they are, unturned.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
