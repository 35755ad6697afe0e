package com.alsalor.sablecleanup.actions;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Smoothed measurement of the block re-placement rate on this server, used to
 * warn before an operation that would stall the server thread. Before the
 * first measurement a fixed block count decides instead.
 */
public final class DisassembleSpeed extends SavedData {
    public static final String ID = "sablecleanup_disassemble_speed";

    // Samples smaller than this are not recorded.
    static final int MIN_MEASURED_BLOCKS = 1000;
    static final int WARN_MS = 1000;
    // Warning threshold used while no rate has been measured yet.
    static final int UNMEASURED_WARN_BLOCKS = 5000;

    private double blocksPerSecond;

    public static DisassembleSpeed get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(DisassembleSpeed::new, DisassembleSpeed::load), ID);
    }

    private static DisassembleSpeed load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new DisassembleSpeed();
        data.blocksPerSecond = tag.getDouble("blocks_per_second");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putDouble("blocks_per_second", blocksPerSecond);
        return tag;
    }

    void record(int blocks, long nanos) {
        // Small or zero-duration runs are dropped so one tiny operation cannot skew the rate, and
        // a zero divisor is never reached.
        if (blocks < MIN_MEASURED_BLOCKS || nanos <= 0) return;
        double rate = blocks / (nanos / 1e9);
        // Light smoothing: each new sample weighs one third.
        blocksPerSecond = blocksPerSecond == 0 ? rate : blocksPerSecond * 2.0 / 3.0 + rate / 3.0;
        setDirty();
    }

    int estimateMs(int blocks) {
        // -1 signals "no rate yet"; 5000 blocks at 2500 blocks/s gives 2000 ms.
        return blocksPerSecond == 0 ? -1 : (int) Math.round(blocks / blocksPerSecond * 1000.0);
    }

    /** Whether an operation of this size should be warned about. */
    boolean shouldWarn(int blocks) {
        int ms = estimateMs(blocks);
        // With no rate, fall back to the fixed block count; otherwise warn at an estimate of one
        // second or more.
        return ms >= 0 ? ms >= WARN_MS : blocks >= UNMEASURED_WARN_BLOCKS;
    }
}
