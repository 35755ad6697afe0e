package com.alsalor.sablecleanup.api;

import com.mojang.authlib.GameProfile;
import com.alsalor.sablecleanup.lifetime.AssemblyContext;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Entry points for mods that build sub-levels without a player in the loop.
 */
public final class SableCleanupApi {

    private SableCleanupApi() {}

    /** The owner of a sub-level, if known. */
    public static Optional<SubLevelOwner> getOwner(ServerLevel level, UUID subLevelId) {
        // getOrCreate makes the per-level data if absent, so a lookup on a fresh level yields an
        // empty Optional rather than failing.
        return Optional.ofNullable(SubLevelCreatorData.getOrCreate(level).getOwner(subLevelId));
    }

    /** Report who built a sub-level. */
    public static void setOwner(ServerLevel level, UUID subLevelId, GameProfile player) {
        // Always recorded as REPORTED, whatever the caller knows; the level is passed on so the
        // data can act on the change in that level.
        SubLevelCreatorData.getOrCreate(level).setOwner(level, subLevelId,
                new SubLevelOwner(player.getId(), player.getName(), SubLevelOwner.Source.REPORTED));
    }

    /**
     * Run assembly code with an explicit responsible player.
     */
    public static <T> T assembleAs(ServerPlayer player, Supplier<T> assembly) {
        return AssemblyContext.runAs(player, assembly);
    }

    public static void assembleAs(ServerPlayer player, Runnable assembly) {
        // Adapts the Runnable to the Supplier form so both overloads share one runAs path; the
        // null result is discarded.
        AssemblyContext.runAs(player, () -> {
            assembly.run();
            return null;
        });
    }
}
