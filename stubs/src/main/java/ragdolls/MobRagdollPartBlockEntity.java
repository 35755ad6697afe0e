// Stand-in for the Ragdolls add-on's mob ragdoll part (not served by any registry): a limb block entity acting in a sub-level.
package ragdolls;

import java.util.UUID;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MobRagdollPartBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public MobRagdollPartBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.of("ragdolls:mob_part"), pos, state);
    }

    /** The mob the ragdoll came from; none for a part set by hand. */
    public UUID sourceEntityId() {
        return null;
    }

    public RagdollPartBlockEntity.BodyPart role() {
        return getBlockState().getValue(RagdollParts.PART);
    }

    /** The mob's type; none for a part set by hand. */
    public Object entityType() {
        return null;
    }

    public String partName() {
        return null;
    }
}
