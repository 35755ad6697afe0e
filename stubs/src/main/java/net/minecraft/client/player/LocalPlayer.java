// Stand-in for the game's LocalPlayer (not served by any registry): the client's own player and its
// connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /**
     * Drops messages until a listener is set, unlike the game, which shows them in chat.
     */
    private BiConsumer<Component, Boolean> messageListener = (message, actionBar) -> { };

    /** The game's chat and action bar, where the client's own messages show (true for the action bar). */
    public void setMessageListener(BiConsumer<Component, Boolean> listener) {
        messageListener = listener;
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messageListener.accept(message, actionBar);
    }
}
