/*
 * Lists entities whose type carries the sable:create_contraption tag inside a sub-level plot's
 * block bounds, so a disassemble without the Aeronautics disassembler can refuse rather than
 * destroy them.
 */
package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.SableCleanupTools;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/**
 * Finds Create contraption entities (tagged {@code sable:create_contraption}) inside a
 * sub-level's plot - block movement can't see them, so disassembling would destroy them.
 */
final class SubLevelEntityHazardCheck {
    private SubLevelEntityHazardCheck() {}

    private static final TagKey<EntityType<?>> CREATE_CONTRAPTION =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("sable", "create_contraption"));

    static List<Entity> findHazards(ServerLevel level, BoundingBox3ic plotBounds) {
        try {
            // Plot bounds are inclusive block corners, so each max gets +1 to cover the last block
            // whole; a plot spanning x 0..15 becomes 0.0..16.0.
            AABB aabb = new AABB(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(),
                    plotBounds.maxX() + 1, plotBounds.maxY() + 1, plotBounds.maxZ() + 1);
            return level.getEntities((Entity) null, aabb, entity -> entity.getType().is(CREATE_CONTRAPTION));
        } catch (RuntimeException e) {
            SableCleanupTools.LOGGER.warn("[sablecleanup] findHazards failed, proceeding as if no hazards were found", e);
            // An empty list reads to the caller as no hazards, so a failed lookup lets the
            // disassemble proceed.
            return List.of();
        }
    }

}
