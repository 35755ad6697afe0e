// Stand-in for the Ragdolls add-on's player ragdoll part (not served by any registry): a limb block entity acting in a sub-level.
package ragdolls;

import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RagdollPartBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public enum BodyPart { HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }

    public RagdollPartBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.of("ragdolls:player_part"), pos, state);
    }

    public BodyPart bodyPart() {
        return getBlockState().getValue(RagdollParts.PART);
    }

    /** The player whose skin the ragdoll wears; none for a part set by hand. */
    public GameProfile skinProfile() {
        return null;
    }
}
