// Stand-in for Create's ControlledContraptionEntity (Create is not served by any registry): a contraption turned by a bearing; summoned without data it assembles the block it stands in, its bearing below, turning about y.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    private BlockPos controllerPos;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Direction.Axis getRotationAxis() {
        return Direction.Axis.Y;
    }

    @Override
    public void tick() {
        // Create discards a contraption entity that has no contraption; this stub assembles one
        // instead.
        if (contraption == null) {
            contraption = new Contraption();
            contraption.assemble(level(), blockPosition());
            controllerPos = blockPosition().offset(0, -1, 0);
        }
        super.tick();
    }
}
