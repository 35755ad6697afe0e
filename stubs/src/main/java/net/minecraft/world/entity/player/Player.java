// Stand-in for the game's Player (not served by any registry): a profile, an inventory and a main arm.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setGameProfile(profile);
    }

    /** For client players whose level and profile are given after construction. */
    protected Player() {
        super(EntityType.PLAYER, null);
    }

    protected void setGameProfile(GameProfile profile) {
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    /** Whether the skin layer is shown (the client's skin options; all by default). */
    public boolean isModelPartShown(PlayerModelPart part) {
        return shownParts.contains(part);
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand;
    }

    /** Puts the stack into the level in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // includeThrowerName is ignored here, and the item gets no throw motion or pickup delay,
        // unlike the game's Player, which sets both.
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        level().addFreshEntity(item);
        return item;
    }

    /** Shows a message in chat, or above the hotbar when {@code actionBar}. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }
}
