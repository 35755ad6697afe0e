// Stand-in for Veil's ServerPacketContext (not served by any registry): the server side of a Veil packet, named by the mod's optional mixin.
package foundry.veil.api.network.handler;

import net.minecraft.server.level.ServerPlayer;

public interface ServerPacketContext {
    ServerPlayer player();
}
