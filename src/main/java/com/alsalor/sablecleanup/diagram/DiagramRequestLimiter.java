package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RateLimits;
import com.alsalor.sablecleanup.network.ViewersPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Every diagram request funnels through here: the shared per-player throttle
 *  and the view tracker, which tells players who else is viewing the same
 *  sub-level. */
public final class DiagramRequestLimiter {

        public static final DiagramRequestLimiter INSTANCE = new DiagramRequestLimiter();

        /** How long a view counts as current, in ticks. */
        private static final long VIEW_TICKS = 20L * 60;

        private record View(UUID subLevelId, String name, long tick) {}

        private final Map<UUID, View> views = new HashMap<>();

        private DiagramRequestLimiter() {}

        /** Coalesces requests per player under the configured cooldown; when one
         *  goes through, the view is recorded and the diagram extracted. */
        public void submit(ServerPlayer player, DiagramRequestPayload payload) {
                // The callback runs only when the cooldown lets a request through, so view
                // tracking and extraction share the same throttle.
                RateLimits.INSTANCE.coalesce(player, "diagram",
                                SableLimits.DIAGRAM_COOLDOWN_TICKS.get(),
                                p -> {
                        updateViewers(p, payload.subLevelId(), p.server.getTickCount());
                        DiagramExtractor.handle(p, payload);
                });
        }

        private void updateViewers(ServerPlayer player, UUID subLevelId, long now) {
                // The view is replaced before the check, so a repeat request still refreshes the
                // timestamp.
                View previous = views.put(player.getUUID(),
                                new View(subLevelId, player.getGameProfile().getName(), now));
                // same hub re-requested within half the view window: nothing new to push
                if (previous != null
                                && previous.subLevelId().equals(subLevelId)
                                && now - previous.tick() < VIEW_TICKS / 2) {
                        return;
                }
                // other current viewers of this hub, who get an updated name list too
                List<UUID> others = new ArrayList<>();
                // Collected first because the other viewers' lists are built only after the
                // requester's own list is sent.
                views.forEach((id, view) -> {
                        if (!id.equals(player.getUUID())
                                        && view.subLevelId().equals(subLevelId)
                                        && now - view.tick() < VIEW_TICKS) {
                                others.add(id);
                        }
                });
                PayloadHandling.send(player, new ViewersPayload(subLevelId,
                                namesViewing(subLevelId, player.getUUID(), now)));
                for (UUID other : others) {
                        var otherPlayer = player.server.getPlayerList().getPlayer(other);
                        // A stored viewer may have left without the logout event removing them;
                        // such ids are skipped.
                        if (otherPlayer != null) {
                                PayloadHandling.send(otherPlayer, new ViewersPayload(subLevelId,
                                                namesViewing(subLevelId, other, now)));
                        }
                }
        }

        /** Names of every current viewer of {@code subLevelId} other than
         *  {@code except}. */
        private List<String> namesViewing(UUID subLevelId, UUID except, long now) {
                List<String> names = new ArrayList<>();
                views.forEach((id, view) -> {
                        if (!id.equals(except)
                                        && view.subLevelId().equals(subLevelId)
                                        && now - view.tick() < VIEW_TICKS) {
                                names.add(view.name());
                        }
                });
                return names;
        }

        /** Drop a player's view when they log out. */
        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
                // Views otherwise stay until replaced; expired ones are ignored by the tick checks
                // but not removed.
                views.remove(event.getEntity().getUUID());
        }
}
