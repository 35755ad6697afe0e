package com.alsalor.sablecleanup.lifetime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Who placed each assembly machine, persisted per level.
 *
 * <p>A vehicle assembled by a machine with no player acting can then be credited to whoever
 * placed that machine. Updated by {@link Listener} as machines are placed and broken; read by
 * {@link AssemblyContext}.
 */
public final class MachinePlacers extends SavedData {

    public static final String ID = "sablecleanup_machine_placers";

    /** Blocks that build vehicles without a player behind them. */
    public static final TagKey<Block> ASSEMBLY_MACHINES =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("sablecleanup", "assembly_machines"));

    /**
     * Keyed by BlockPos.asLong so positions persist as plain longs; a position holds at most one
     * placer.
     */
    private final Map<Long, UUID> placers = new HashMap<>();

    public static MachinePlacers getOrCreate(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MachinePlacers::new, MachinePlacers::load), ID);
    }

    private static MachinePlacers load(CompoundTag tag, HolderLookup.Provider provider) {
        MachinePlacers data = new MachinePlacers();
        // Only compound entries are read; entries of any other type are skipped by getList.
        for (Tag entry : tag.getList("placers", Tag.TAG_COMPOUND)) {
            CompoundTag compound = (CompoundTag) entry;
            data.placers.put(compound.getLong("pos"), compound.getUUID("player"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        placers.forEach((pos, player) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos);
            entry.putUUID("player", player);
            list.add(entry);
        });
        tag.put("placers", list);
        return tag;
    }

    boolean isEmpty() {
        return placers.isEmpty();
    }

    UUID placerOf(BlockPos pos) {
        return placers.get(pos.asLong());
    }

    /** Records and forgets machines as they are placed and broken. */
    public static final class Listener {

        @SubscribeEvent
        public void onPlace(BlockEvent.EntityPlaceEvent event) {
            // Only server-side placements by a player of a tagged block are recorded; dispensers
            // and other non-player placers leave no entry.
            if (!(event.getLevel() instanceof ServerLevel level)
                    || !(event.getEntity() instanceof ServerPlayer player)
                    || !event.getPlacedBlock().is(ASSEMBLY_MACHINES)) {
                return;
            }
            MachinePlacers data = getOrCreate(level);
            // Placing over an existing entry replaces the previous placer.
            data.placers.put(event.getPos().asLong(), player.getUUID());
            data.setDirty();
        }

        @SubscribeEvent
        public void onBreak(BlockEvent.BreakEvent event) {
            // Breaks are not filtered by who broke it, so any break of a tagged block forgets its
            // placer.
            if (!(event.getLevel() instanceof ServerLevel level) || !event.getState().is(ASSEMBLY_MACHINES)) {
                return;
            }
            MachinePlacers data = getOrCreate(level);
            // Marks dirty only when something was actually removed, avoiding needless saves.
            if (data.placers.remove(event.getPos().asLong()) != null) {
                data.setDirty();
            }
        }
    }
}
