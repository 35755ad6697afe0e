package com.alsalor.sablecleanup.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.alsalor.sablecleanup.lifetime.AssemblyContext;

import foundry.veil.api.network.handler.ServerPacketContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Runs Simulated's {@code AssemblePacket} handler inside {@link AssemblyContext}
 * for the sending player, so whatever it assembles can be attributed to them.
 *
 * {@code require = 0} with a string target on a pseudo mixin keeps this optional
 * when Simulated is absent or its handler has changed.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.network.packets.AssemblePacket", remap = false)
public abstract class AssemblePacketMixin {
    /**
     * With require = 0 a missing or changed handle method skips this wrapper instead of failing
     * mixin load.
     */
    @WrapMethod(method = "handle", require = 0)
    private void sablecleanup$asPlayer(ServerPacketContext context, Operation<Void> original) {
        // Attribution holds only for work done synchronously inside original.call; anything the
        // handler defers to a later tick runs outside this context.
        AssemblyContext.runAs(
            context.player(),
            () -> {
                original.call(context);
                // Operation<Void> has no value to hand back, so the supplier returns null just to
                // satisfy its signature.
                return null;
            }
        );
    }
}
