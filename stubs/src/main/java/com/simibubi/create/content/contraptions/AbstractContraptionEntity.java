// Stand-in for Create's AbstractContraptionEntity (Create is not served by any registry): an entity carrying a contraption's blocks, not turning (no kinetic network).
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** A point in contraption space (relative to the anchor block) as a point in the level. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        // Ignores partialTicks and rotation, both of which Create's version applies.
        return localVec.add(contraption.anchor.getX(), contraption.anchor.getY(), contraption.anchor.getZ());
    }
}
