// Stand-in for Create's SchematicItem (Create is not served by any registry): the schematic item, made for an uploaded file.
package com.simibubi.create.content.schematics;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SchematicItem extends Item {
    public static final SchematicItem SCHEMATIC = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create", "schematic"), new SchematicItem(new Item.Properties().stacksTo(1)));

    private SchematicItem(Properties properties) {
        super(properties);
    }

    /** A schematic of {@code schematic} (a file in the owner's uploaded folder), not yet deployed. */
    public static ItemStack create(Level level, String schematic, String owner) {
        ItemStack stack = new ItemStack(SCHEMATIC);
        stack.getData().putString("file", schematic);
        stack.getData().putString("owner", owner);
        return stack;
    }
}
