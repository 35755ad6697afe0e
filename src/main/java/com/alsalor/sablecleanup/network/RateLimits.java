package com.alsalor.sablecleanup.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side per-player rate limits, keyed by action name.
 *
 * Time is the server's tick count, so the limits follow server ticks rather
 * than the wall clock.
 */
public final class RateLimits {
    public static final RateLimits INSTANCE = new RateLimits();

    private RateLimits() {}

    private final Map<UUID, Map<String, Long>> next = new HashMap<>();

    /**
     * Returns how long to keep waiting, in ticks. Books the slot and returns 0
     * when due; otherwise changes nothing and returns the wait. Idle time is
     * not banked: being {@code burst} ahead is the whole allowance.
     */
    public long take(ServerPlayer player, String key, long cost, long burst) {
        // Keyed by UUID, so limits apply per player across every connection that player uses.
        return take(next.computeIfAbsent(player.getUUID(), id -> new HashMap<>()),
            key, player.server.getTickCount(), cost, burst);
    }

    static long take(Map<String, Long> mine, String key, long now, long cost, long burst) {
        // A key never used, or whose slot has passed, starts at now, which is why unused time does
        // not accumulate.
        long due = Math.max(mine.getOrDefault(key, now), now);
        // Example: now=100, due=140, burst=20 gives 140-100-20=20 ticks to wait.
        if (due - now > burst) return due - now - burst;
        // Each grant pushes the slot cost ticks later, so after burst/cost quick calls the next
        // must wait.
        mine.put(key, due + cost);
        return 0L;
    }

    /**
     * True means the work may run now. On false, {@code refusal} (if not null)
     * is sent to the player with {@code {s}} replaced by the wait in seconds.
     */
    public boolean allow(ServerPlayer player, String key, long cost, long burst, String refusal) {
        long wait = take(player, key, cost, burst);
        if (wait == 0) return true;
        // Rounds ticks up to whole seconds at 20 ticks per second, never below 1: a wait of 21
        // ticks shows 2.
        if (refusal != null) tell(player, key, refusal.replace("{s}", Long.toString(Math.max(1, (wait + 19) / 20))));
        return false;
    }

    /**
     * Sends the message at most once a second per key, so mashing one key is
     * one refusal, not a stream of chat saying the same thing.
     */
    public void tell(ServerPlayer player, String key, String message) {
        // Refusal messages have their own key with cost 20 and no burst, so at most one goes out
        // per second per key.
        if (take(player, "told:" + key, 20, 0) == 0) player.sendSystemMessage(Component.literal(message));
    }

    private final Map<UUID, Map<String, Waiting>> waiting = new HashMap<>();

    private record Waiting(long cooldown, Consumer<ServerPlayer> work) {}

    /**
     * Queue work instead of dropping it. One outstanding job per key and last
     * write wins.
     */
    public void coalesce(ServerPlayer player, String key, long cooldown, Consumer<ServerPlayer> work) {
        if (take(player, key, cooldown, 0) == 0) {
            // Drop any job still queued for this key, or the tick drain would
            // run it again.
            var mine = waiting.get(player.getUUID());
            if (mine != null) mine.remove(key);
            work.accept(player);
        } else {
            // Replaces any earlier job for this key, so only the newest work runs once the
            // cooldown ends.
            waiting.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).put(key, new Waiting(cooldown, work));
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (waiting.isEmpty()) return;
        // Collect before running: the work may call coalesce(), which would
        // change the waiting map mid-iteration.
        var server = event.getServer();
        List<Runnable> ready = new ArrayList<>();
        waiting.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Players no longer online have their queued jobs discarded.
            if (player == null) return true;
            entry.getValue().entrySet().removeIf(w -> {
                Waiting job = w.getValue();
                // Uses the same take as coalesce, so a queued job also books its cooldown slot
                // when it runs.
                if (take(player, w.getKey(), job.cooldown, 0) != 0) return false;
                ready.add(() -> job.work.accept(player));
                return true;
            });
            // Empty per-player maps are removed so waiting.isEmpty() can short-circuit later
            // ticks.
            return entry.getValue().isEmpty();
        });
        ready.forEach(Runnable::run);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing on logout means a reconnecting player starts with no outstanding limits or
        // queued work.
        next.remove(event.getEntity().getUUID());
        waiting.remove(event.getEntity().getUUID());
    }
}
