/*
 * Wraps Sable's static block-assembly method so each call goes through
 * AssemblyContext.duringAssembly, which gets the level, anchor and block set plus a deferred call
 * to the original method with unchanged arguments.
 */
package com.alsalor.sablecleanup.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.alsalor.sablecleanup.lifetime.AssemblyContext;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@link SubLevelAssemblyHelper#assembleBlocks} so the original call
 * runs inside an {@link AssemblyContext} describing the assembly.
 */
@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class SubLevelAssemblyHelperMixin {

    /**
     * The wrapper takes over the whole method, and the original is reachable only through the
     * Operation, so assembly happens only if that call is made.
     */
    @WrapMethod(method = "assembleBlocks")
    private static ServerSubLevel sablecleanup$trackAssembly(
            ServerLevel level,
            BlockPos anchor,
            Iterable<BlockPos> blocks,
            BoundingBox3ic bounds,
            Operation<ServerSubLevel> original) {
        // The bounds are passed only to the original call, not to AssemblyContext.
        return AssemblyContext.duringAssembly(level, anchor, blocks, () -> original.call(level, anchor, blocks, bounds));
    }
}
