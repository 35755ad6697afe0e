package com.alsalor.sablecleanup.lifetime;

import com.alsalor.sablecleanup.api.SubLevelOwner;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who is assembling something right now?
 *
 * <p>Two things can be known while a sub-level is being assembled:
 *
 * <ul>
 *   <li>{@link #ACTORS} - the player whose action caused it, pushed by {@link #runAs};
 *   <li>{@link #assembly} - the assembly in progress, including the sub-level it was built on,
 *       whose owner a new sub-level inherits.
 * </ul>
 *
 * <p>The actor takes precedence over the assembly.
 */
public final class AssemblyContext {

    private static final Deque<ServerPlayer> ACTORS = new ArrayDeque<>();

    private static Assembly assembly;

    private record Assembly(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, SubLevel parent) {}

    private AssemblyContext() {
    }

    /** Run {@code action} with {@code player} recorded as the one causing any assembly inside. */
    public static <T> T runAs(ServerPlayer player, Supplier<T> action) {
        // A stack rather than a single field so nested runAs calls restore the outer player when
        // the inner one finishes; the innermost player wins.
        ACTORS.push(player);
        try {
            return action.get();
        } finally {
            ACTORS.pop();
        }
    }

    /** Run {@code assemble} knowing the vehicle being formed over {@code blocks}. */
    public static <T> T duringAssembly(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, Supplier<T> assemble) {
        // Saved and restored in finally so nested assemblies unwind correctly and an exception
        // never leaves a stale assembly behind.
        Assembly previous = assembly;
        // The parent is the sub-level containing the anchor, if any; it is looked up once, before
        // assembly runs.
        assembly = new Assembly(level, anchor, blocks, Sable.HELPER.getContaining(level, anchor));
        try {
            return assemble.get();
        } finally {
            assembly = previous;
        }
    }

    /**
     * The owner a newly-born sub-level should get: the acting player, else the owner of the
     * sub-level it was built on, else the placer of a nearby assembly machine, else {@code guess}.
     */
    static SubLevelOwner ownerForNew(ServerLevel level, SubLevelCreatorData creators, Supplier<SubLevelOwner> guess) {
        ServerPlayer actor = ACTORS.peek();
        if (actor != null) {
            return new SubLevelOwner(actor.getUUID(), actor.getGameProfile().getName(), SubLevelOwner.Source.ASSEMBLED);
        }

        Assembly current = assembly;
        // An assembly in another level says nothing about this sub-level, so it falls through to
        // the guess.
        if (current != null && current.level() == level) {
            if (current.parent() != null) {
                SubLevelOwner parent = creators.getOwner(current.parent().getUniqueId());
                // A parent with no recorded owner does not stop the search; the machine placer is
                // tried next.
                if (parent != null) {
                    return parent.withSource(SubLevelOwner.Source.INHERITED);
                }
            }

            UUID placer = machinePlacer(level, current);
            if (placer != null) {
                return new SubLevelOwner(placer, SubLevelCreatorData.nameOf(level.getServer(), placer, null),
                        SubLevelOwner.Source.MACHINE_PLACER);
            }
        }
        return guess.get();
    }

    private static UUID machinePlacer(ServerLevel level, Assembly current) {
        MachinePlacers placers = MachinePlacers.getOrCreate(level);
        // Skips scanning every assembled block when no machine has ever been recorded in this
        // level.
        if (placers.isEmpty()) {
            return null;
        }

        // A machine right next to the anchor comes first; failing that, any machine among the
        // assembled blocks.
        for (Direction direction : Direction.values()) {
            UUID placer = placers.placerOf(current.anchor().relative(direction));
            if (placer != null) {
                return placer;
            }
        }
        // Blocks are walked in the iterable's order and the first recorded machine wins, so with
        // several machines the result depends on that order.
        for (BlockPos pos : current.blocks()) {
            UUID placer = placers.placerOf(pos);
            if (placer != null) {
                return placer;
            }
        }
        return null;
    }
}
