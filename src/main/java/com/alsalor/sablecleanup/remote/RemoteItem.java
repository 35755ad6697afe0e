package com.alsalor.sablecleanup.remote;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** The remote item. What it does lives in the client's remote handlers and the server's payloads. */
public class RemoteItem extends Item {

    public RemoteItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Whether {@code player} holds the remote in the main hand. Checked by type rather than through
     * {@link RemoteContent#REMOTE}, so it is simply false when the remote was never registered.
     */
    public static boolean holding(Player player) {
        // Only the main hand counts, so a remote held in the off hand makes this false.
        return player.getMainHandItem().getItem() instanceof RemoteItem;
    }
}
