// Stand-in for the game's StructureTemplateManager (not served by any registry): turns template NBT into templates.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;

public class StructureTemplateManager {
    /**
     * The tag is read as it is, with no data fixing by DataVersion as the game does.
     */
    public StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(BuiltInRegistries.BLOCK, tag);
        return template;
    }
}
