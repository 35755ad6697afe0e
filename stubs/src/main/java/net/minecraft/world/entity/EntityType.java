// Stand-in for the game's EntityType (not served by any registry): a registered kind of entity, with tag checks.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.TagFiles;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = register("item", 0.25f, 0.25f);

    private final float width;
    private final float height;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name),
                new EntityType<>(width, height));
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Whether the type is listed in the tag's {@code data/<ns>/tags/entity_type/<path>.json}. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return TagFiles.contains("entity_type", tag.location(), BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @Override
    public String toString() {
        return "entity." + BuiltInRegistries.ENTITY_TYPE.getKey(this);
    }
}
