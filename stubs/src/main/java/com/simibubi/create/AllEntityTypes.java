// Stand-in for Create's AllEntityTypes (Create is not served by any registry): its bearing contraption entity type, registered as it loads.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class AllEntityTypes {
    public static final EntityType<ControlledContraptionEntity> CONTROLLED_CONTRAPTION = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "stationary_contraption"),
            EntityType.Builder.of(ControlledContraptionEntity::new).sized(1f, 1f).build("create:stationary_contraption"));

    private AllEntityTypes() {
    }

    /** Registers the types (Create loading). */
    public static void load() {
    }
}
