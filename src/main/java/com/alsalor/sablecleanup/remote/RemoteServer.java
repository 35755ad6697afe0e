/*
 * Handles two remote requests on the server. grab() drops packets with non-finite numbers, then
 * asks RemoteCarry to start carrying and relays any rejection text through refuse(). look()
 * gathers a loaded sub-level's name, owner, lock, boot and safeguard state, plus the permissions
 * the player holds, into one Info payload sent back to that player.
 */
package com.alsalor.sablecleanup.remote;

import com.alsalor.sablecleanup.actions.SubLevelLockData;
import com.alsalor.sablecleanup.actions.SubLevelModerationFlags;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RemotePayloads;
import com.alsalor.sablecleanup.permissions.SablePerm;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Server-side handlers for the remote's requests. */
public final class RemoteServer {

    private RemoteServer() {}

    /** Starts carrying a build; tells the player why when it is refused. */
    public static void grab(ServerPlayer player, RemotePayloads.Grab grab) {
        // Reject a corrupt packet here instead of creating a ride full of NaN.
        if (!RemotePayloads.finite(grab.plotAnchor()) || !RemotePayloads.finite(grab.goal())
                || !RemotePayloads.finite(grab.orientation())) return;
        // start returns null on success and otherwise the reason text that refuse reports to the
        // player.
        String rejection = RemoteCarry.INSTANCE.start(player, grab.subLevelId(),
                grab.plotAnchor(), grab.goal(), grab.orientation());
        if (rejection != null) RemoteCarry.INSTANCE.refuse(player, grab.subLevelId(), rejection);
    }

    /**
     * Sends no reply when the sub-level isn't loaded in the player's current level.
     */
    public static void look(ServerPlayer player, UUID subLevelId) {
        ServerLevel level = player.serverLevel();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel sub = container == null ? null : container.getSubLevel(subLevelId);
        if (sub == null) return;
        // Builds with no recorded owner are sent with an empty owner name.
        SubLevelOwner owner = SubLevelCreatorData.getOrCreate(level).getOwner(subLevelId);
        SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
        // The list of held permissions lets the client decide which buttons to offer for this
        // player.
        PayloadHandling.send(player, new RemotePayloads.Info(
                subLevelId,
                RemotePayloads.clip(sub.getName()),
                owner == null ? "" : RemotePayloads.clip(owner.name()),
                SubLevelLockData.getOrCreate(level).isLockRecorded(subLevelId),
                flags.isBooted(subLevelId),
                flags.isSafeguarded(subLevelId),
                List.copyOf(SablePerm.heldBy(player))));
    }
}
