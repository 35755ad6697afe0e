// Stand-in for the game's ServerPlayer (not served by any registry): a player on the server with its connection,
// op level, teleport, and the chat and action bar it was sent (recorded, and handed to a listener the host sets).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> chat = new ArrayList<>();
    private Component actionBar;
    private BiConsumer<Component, Boolean> messageListener = (message, overlay) -> { };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getGameProfile().getName(), getName(), server, this);
    }

    // --- messages -------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // Nothing goes to a client: chat is recorded, and the action bar keeps only the last
        // message.
        if (actionBar) this.actionBar = message;
        else chat.add(message);
        messageListener.accept(message, actionBar);
    }

    /** Called with each message as it is sent (true for the action bar). */
    public void setMessageListener(BiConsumer<Component, Boolean> listener) {
        messageListener = listener;
    }

    // --- moving ----------------------------------------------------------------

    /** Moves the player, into another level when {@code level} differs; relative flags add to the current values. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float ry = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float rx = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        if (level != level()) {
            level().removeEntity(this);
            level.addFreshEntity(this);
        }
        moveTo(nx, ny, nz, ry, rx);
        return true;
    }

    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, Set.of(), getYRot(), getXRot());
    }

    /**
     * Fixed true here; the game follows the sendCommandFeedback rule, as it does for
     * shouldInformAdmins.
     */
    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
