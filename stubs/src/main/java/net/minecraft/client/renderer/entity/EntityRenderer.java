// Stand-in for the game's EntityRenderer (not served by any registry): the base of entity renderers.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
}
