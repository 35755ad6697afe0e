// Stand-in for the Ragdolls add-on (not served by any registry): its player and mob ragdoll part blocks, registered as it loads.
package ragdolls;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class RagdollParts {
    public static final EnumProperty<RagdollPartBlockEntity.BodyPart> PART = EnumProperty.create("part", RagdollPartBlockEntity.BodyPart.class);

    /** A limb of a player's ragdoll ({@code ragdolls:player_part[part=torso]}). */
    public static final Block PLAYER_PART = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("ragdolls", "player_part"), new Part(false));
    /** A limb of a mob's ragdoll ({@code ragdolls:mob_part[part=head]}). */
    public static final Block MOB_PART = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("ragdolls", "mob_part"), new Part(true));

    private RagdollParts() {
    }

    /** Registers the blocks (the add-on loading). */
    public static void load() {
    }

    private static final class Part extends Block implements EntityBlock {
        private final boolean mob;

        Part(boolean mob) {
            super(PART);
            this.mob = mob;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return mob ? new MobRagdollPartBlockEntity(pos, state) : new RagdollPartBlockEntity(pos, state);
        }
    }
}
