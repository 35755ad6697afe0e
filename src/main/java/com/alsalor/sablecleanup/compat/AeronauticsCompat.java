package com.alsalor.sablecleanup.compat;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

/** Optional contact with Create Aeronautics, resolved by reflection, so a missing or
 *  changed Aeronautics never breaks SableCleanup's class loading.
 *
 *  <p>Looks up Aeronautics' sub-level disassemble method by name; {@link #DISASSEMBLE}
 *  is null when it can't be found. */
public final class AeronauticsCompat {

    private AeronauticsCompat() { }

    /**
     * Resolved once when the class initializes; callers check for null before invoking, and the
     * lookup never runs again.
     */
    public static final Method DISASSEMBLE = findDisassemble();

    private static Method findDisassemble() {
        try {
            return Class.forName("dev.simulated_team.simulated.util.SimAssemblyHelper")
                    .getMethod("disassembleSubLevel",
                            Level.class, SubLevel.class, BlockPos.class, BlockPos.class, Rotation.class, boolean.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
