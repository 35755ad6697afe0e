/*
 * Delivers chat notices to sub-level owners and keeps per-player activity times, with both
 * persisted as saved data on the overworld. notify sends a message straight to an online owner or
 * queues it under the owner's key. Once registered on the event bus, the Listener records login
 * and logout times and drains the queue on login. lastSeen reads those times for cleanup policies,
 * while load and save keep both maps under the "pending" and "last_seen" tags.
 */
package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.config.SableRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Owner-facing messaging for destructive moderation actions: a chat line when
 * the owner is online, otherwise queued and delivered on their next login.
 */
public final class OwnerNotices extends SavedData {
    public static final String ID = "sablecleanup_notices";
    /**
     * Queue cap per key; once it is exceeded, the oldest notices are dropped first.
     */
    private static final int MAX_PER_PLAYER = 20;

    /**
     * Queued notice texts keyed by owner key: the UUID string when known, otherwise the lowercase
     * name.
     */
    private final Map<String, List<String>> pending = new HashMap<>();
    // Login and logout times keyed by UUID string; lookups also try the
    // lowercase name. Lets cleanup policies measure owner inactivity.
    private final Map<String, Long> lastSeen = new HashMap<>();

    public static final Listener LISTENER = new Listener();

    /**
     * One instance per server, created empty on first use or loaded from the overworld's data
     * storage.
     */
    private static OwnerNotices get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(OwnerNotices::new, OwnerNotices::load), ID);
    }

    /**
     * Example: an owner known only as "Builder" gets key "builder"; with a playerId, the UUID
     * string is used whatever the name.
     */
    private static String key(SubLevelOwner owner) {
        return owner.playerId() != null ? owner.playerId().toString() : owner.name().toLowerCase(Locale.ROOT);
    }

    /** The same owner, marked as reported rather than guessed. */
    public static SubLevelOwner recipient(SubLevelOwner owner) {
        // Returns owner.withSource(REPORTED) and passes null through as null.
        return owner == null ? null : owner.withSource(SubLevelOwner.Source.REPORTED);
    }

    /**
     * Looks up by UUID when present, otherwise by player name; null means the owner is not online.
     */
    private static ServerPlayer online(MinecraftServer server, SubLevelOwner owner) {
        return owner.playerId() != null
                ? server.getPlayerList().getPlayer(owner.playerId())
                : server.getPlayerList().getPlayerByName(owner.name());
    }

    public static void notify(MinecraftServer server, SubLevelOwner owner, String actor, String text) {
        // Nothing is sent when there is no owner, when the actor is the owner (names compared
        // case-insensitively), or when notifications are switched off.
        if (owner == null || owner.name().equalsIgnoreCase(actor) || !SableRule.NOTIFY_OWNERS.enabled()) return;
        ServerPlayer online = online(server, owner);
        if (online != null) {
            online.sendSystemMessage(format(text));
            return;
        }
        OwnerNotices inbox = get(server);
        List<String> notes = inbox.pending.computeIfAbsent(key(owner), k -> new ArrayList<>());
        notes.add(text);
        while (notes.size() > MAX_PER_PLAYER) notes.remove(0);
        // Marked dirty so the changed queue is written with the next save.
        inbox.setDirty();
    }

    /**
     * Best known server-activity timestamp for an owner. Online now counts as
     * now; otherwise the last recorded login or logout. -1 means the owner
     * was never seen here.
     */
    public static long lastSeen(MinecraftServer server, SubLevelOwner owner) {
        if (online(server, owner) != null) return System.currentTimeMillis();
        Map<String, Long> seen = get(server).lastSeen;
        // Falls back from the owner key to the lowercase name and then to -1; markSeen writes only
        // UUID keys.
        return seen.getOrDefault(key(owner), seen.getOrDefault(owner.name().toLowerCase(Locale.ROOT), -1L));
    }

    private static void markSeen(ServerPlayer player) {
        OwnerNotices data = get(player.server);
        // Keyed only by the UUID string, and stores the current time for both login and logout.
        data.lastSeen.put(player.getUUID().toString(), System.currentTimeMillis());
        data.setDirty();
    }

    private static Component format(String text) {
        return Component.literal("[Sable Cleanup] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    public static final class Listener {
        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // Logout counts as activity, so an offline owner's lastSeen is the time they left.
            if (event.getEntity() instanceof ServerPlayer player) markSeen(player);
        }

        @SubscribeEvent
        public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Recorded before draining, so a login counts as activity even when no notices are
            // waiting.
            markSeen(player);
            OwnerNotices data = get(player.server);
            List<String> notes = new ArrayList<>();
            // Notices for owners known only by name carry the lowercase-name
            // key: drain both.
            for (String k : List.of(player.getUUID().toString(),
                    player.getGameProfile().getName().toLowerCase(Locale.ROOT))) {
                List<String> queued = data.pending.remove(k);
                if (queued != null) notes.addAll(queued);
            }
            if (notes.isEmpty()) return;
            // Dirty here only when queued notes were removed; markSeen has already flagged the
            // login time.
            data.setDirty();
            player.sendSystemMessage(OwnerNotices.format("While you were away:"));
            // A header line comes first, then one line per note in queue order, oldest first.
            notes.forEach(note -> player.sendSystemMessage(Component.literal(" - " + note)));
        }
    }

    private static OwnerNotices load(CompoundTag tag, HolderLookup.Provider registries) {
        OwnerNotices data = new OwnerNotices();
        // getCompound returns an empty tag when the key is absent, so a save without this section
        // loads as an empty map.
        CompoundTag all = tag.getCompound("pending");
        for (String name : all.getAllKeys()) {
            List<String> notes = new ArrayList<>();
            // Entries are read back as string tags, matching what save writes for each key.
            for (Tag entry : all.getList(name, Tag.TAG_STRING)) notes.add(entry.getAsString());
            data.pending.put(name, notes);
        }
        CompoundTag seen = tag.getCompound("last_seen");
        for (String name : seen.getAllKeys()) data.lastSeen.put(name, seen.getLong(name));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        pending.forEach((name, notes) -> {
            ListTag list = new ListTag();
            notes.forEach(note -> list.add(StringTag.valueOf(note)));
            all.put(name, list);
        });
        tag.put("pending", all);
        CompoundTag seen = new CompoundTag();
        // Each timestamp is stored as a long under its own key.
        lastSeen.forEach(seen::putLong);
        tag.put("last_seen", seen);
        return tag;
    }
}
