package com.alsalor.sablecleanup.lifetime;

import com.mojang.authlib.GameProfile;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.api.SubLevelOwnerChangedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Remembers who created each sub-level, persisted per level.
 *
 * <p>When nothing better is known, the creator is inferred from recent player clicks
 * ({@link #recordClick}): a freshly detected sub-level goes to the nearest recent click.
 */
public class SubLevelCreatorData extends SavedData {

    public static final String ID = "sablecleanup_creators";

    /** How long a click stays a plausible credit for a freshly-born vehicle. */
    static final long CLICK_WINDOW_TICKS = 100;
    /** How close the click's position must be to the new vehicle's box to count as that one's doing. */
    static final double CLICK_REACH_BOX = 6.0;
    /** How close the click's position must be to the given point when no box is known. */
    static final double CLICK_REACH_POINT = 16.0;

    /**
     * A recent click, kept for the credit window.
     *
     * @param worldPos where the click happened, in world coordinates
     */
    public record Click(UUID playerId, String playerName, long tick, Vec3 worldPos) {}

    /**
     * Shared across all levels and never saved; at most one click per player, so a new click
     * replaces the old one.
     */
    private static final Map<UUID, Click> RECENT_CLICKS = new HashMap<>();

    /** Note a player's latest click, replacing any earlier one. */
    public static void recordClick(UUID playerId, Click click) {
        RECENT_CLICKS.put(playerId, click);
    }

    /** Forget a player's click. */
    public static void forgetClicks(UUID playerId) {
        RECENT_CLICKS.remove(playerId);
    }

    /**
     * Whose click most plausibly built the vehicle that appeared around {@code pos}?
     *
     * <p>Proximity is measured to {@code box} when given, else to {@code pos}. Ties go to the
     * newer click.
     */
    public static Click creditFor(long now, Vec3 pos, AABB box) {
        return pickCreator(RECENT_CLICKS.values(), now, pos, box);
    }

    /** Pure form of {@link #creditFor} for testing and callers that manage their own clicks. */
    static Click pickCreator(Iterable<Click> clicks, long now, Vec3 pos, AABB box) {
        Click best = null;
        double bestMiss = Double.MAX_VALUE;
        for (Click click : clicks) {
            // A negative age means the click is stamped later than now and is rejected below, as
            // is anything older than the window: at now = 1000 a click at tick 900 is kept, one at
            // 899 is not.
            long age = now - click.tick();
            // Distance to a box is zero when the click is inside it, so clicks within the box beat
            // clicks near it.
            double miss = box != null
                    ? Math.sqrt(box.distanceToSqr(click.worldPos()))
                    : click.worldPos().distanceTo(pos);
            // The reach limit depends on which measure is used: 6 blocks from the box, 16 from the
            // bare point.
            if (age < 0 || age > CLICK_WINDOW_TICKS || miss > (box != null ? CLICK_REACH_BOX : CLICK_REACH_POINT)) {
                continue;
            }
            // Nearest click wins; on an exact distance tie the one with the later tick wins.
            if (best == null || miss < bestMiss || (miss == bestMiss && click.tick() > best.tick())) {
                best = click;
                bestMiss = miss;
            }
        }
        return best;
    }

    private final Map<UUID, SubLevelOwner> owners = new HashMap<>();

    public static SubLevelCreatorData getOrCreate(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SubLevelCreatorData::new, SubLevelCreatorData::load),
                ID);
    }

    private static SubLevelCreatorData load(CompoundTag tag, HolderLookup.Provider provider) {
        SubLevelCreatorData data = new SubLevelCreatorData();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (Tag entryTag : tag.getList("creators", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) entryTag;
            String name = entry.getString("name");
            // Entries without a stored player id get one from the profile cache by name, else
            // null, leaving the owner tracked by name only.
            UUID playerId = entry.hasUUID("player") ? entry.getUUID("player") : idOf(server, name);
            SubLevelOwner.Source source = entry.contains("source")
                    ? parseSource(entry.getString("source")) : SubLevelOwner.Source.GUESSED;
            data.owners.put(entry.getUUID("id"), new SubLevelOwner(playerId, name, source));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag entries = new ListTag();
        owners.forEach((id, owner) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putString("name", owner.name());
            // Name-only owners are saved without a player id, so they stay name-only after reload
            // until refreshName attaches one.
            if (owner.playerId() != null) {
                entry.putUUID("player", owner.playerId());
            }
            entry.putString("source", owner.source().name());
            entries.add(entry);
        });
        tag.put("creators", entries);
        return tag;
    }

    private static SubLevelOwner.Source parseSource(String name) {
        try {
            return SubLevelOwner.Source.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return SubLevelOwner.Source.GUESSED;
        }
    }

    public SubLevelOwner getOwner(UUID subLevelId) {
        return owners.get(subLevelId);
    }

    public String getCreator(UUID subLevelId) {
        SubLevelOwner owner = owners.get(subLevelId);
        return owner != null ? owner.name() : null;
    }

    /** Credit a freshly seen sub-level to {@code owner}, if any; never overrides. */
    void creditNew(ServerLevel level, UUID subLevelId, SubLevelOwner owner) {
        // An existing owner always wins over the fresh guess, so re-detecting a sub-level never
        // reassigns it.
        if (owner != null && !owners.containsKey(subLevelId)) {
            setOwner(level, subLevelId, owner);
        }
    }

    /**
     * Record who owns a sub-level, whatever it was before. Fires {@link SubLevelOwnerChangedEvent}
     * when that is an actual change.
     */
    public void setOwner(ServerLevel level, UUID subLevelId, SubLevelOwner owner) {
        SubLevelOwner previous = owners.put(subLevelId, owner);
        // Replacing with an equal owner neither dirties the data nor fires the event; owner must
        // not be null here.
        if (!owner.equals(previous)) {
            setDirty();
            NeoForge.EVENT_BUS.post(new SubLevelOwnerChangedEvent(level, subLevelId, previous, owner));
        }
    }

    // ---- name/id resolution ----

    /**
     * Attach a player's id to every owner tracked only under that name, and update the stored
     * name for owners already tracked by that id. Called when that player logs in.
     */
    void refreshName(UUID playerId, String currentName) {
        owners.replaceAll((id, owner) -> {
            // Owners with an id match by id only; name-only owners match case-insensitively by
            // name, so a different player with that name could also be claimed.
            boolean tracked = owner.playerId() != null
                    ? owner.playerId().equals(playerId)
                    : owner.name().equalsIgnoreCase(currentName);
            // The source is kept, and the entry is only rebuilt when the id or exact-case name
            // differs.
            if (tracked && (!playerId.equals(owner.playerId()) || !currentName.equals(owner.name()))) {
                setDirty();
                return new SubLevelOwner(playerId, currentName, owner.source());
            }
            return owner;
        });
    }

    /** Snapshot of every sub-level with a recorded creator. */
    public Set<UUID> getAllKnownIds() {
        return Set.copyOf(owners.keySet());
    }

    public void forget(UUID subLevelId) {
        if (owners.remove(subLevelId) != null) {
            setDirty();
        }
    }

    /** A player's id from the profile cache, or null if this server has never seen them. */
    static UUID idOf(MinecraftServer server, String name) {
        if (server == null || server.getProfileCache() == null || name == null || name.isEmpty()) {
            return null;
        }
        return server.getProfileCache().get(name).map(GameProfile::getId).orElse(null);
    }

    /** A player's current display name, correcting for renames when the id is resolvable. */
    public static String nameOf(MinecraftServer server, UUID playerId, String fallback) {
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        if (server.getProfileCache() != null) {
            Optional<GameProfile> cached = server.getProfileCache().get(playerId);
            if (cached.isPresent()) {
                return cached.get().getName();
            }
        }
        // With no online player, no cached profile and no fallback, the first 8 characters of the
        // UUID are shown.
        return fallback != null ? fallback : playerId.toString().substring(0, 8);
    }

    /** Keeps stored names current as players return with new ones. */
    public static final class Listener {
        @SubscribeEvent
        public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Owners are stored per level, so every level is refreshed on each login.
                for (ServerLevel level : player.server.getAllLevels()) {
                    SubLevelCreatorData.getOrCreate(level)
                            .refreshName(player.getUUID(), player.getGameProfile().getName());
                }
            }
        }
    }

    // ---- attribution ----
    //
    // Credit the acting player if there is one, else the owner of the sub-level it was built on,
    // else the placer of a nearby machine, else whoever clicked near it.

    /** Credit a newly observed sub-level; never overrides an existing owner. */
    public static void credit(ServerLevel level, UUID subLevelId, Vec3 pos, AABB box) {
        SubLevelCreatorData data = getOrCreate(level);
        // Order of attribution is decided in ownerForNew; the click lookup runs only when nothing
        // better is known.
        data.creditNew(level, subLevelId, AssemblyContext.ownerForNew(level, data, () -> {
            Click click = creditFor(level.getGameTime(), pos, box);
            return click == null ? null
                    : new SubLevelOwner(click.playerId(), click.playerName(), SubLevelOwner.Source.GUESSED);
        }));
    }
}
