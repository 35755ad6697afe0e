// Stand-in for the physics add-on's lookup helper behind Sable.HELPER (not served by any registry).
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SableHelper {
    /** The sub-level whose plot holds {@code pos}, or null. */
    public SubLevel getContaining(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container.getSubLevel(new ChunkPos(pos));
    }

    /** The client's sub-level whose plot holds {@code pos}, or null. */
    public ClientSubLevel getContainingClient(Vec3 pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        return getContaining(minecraft.level, BlockPos.containing(pos)) instanceof ClientSubLevel client ? client : null;
    }
}
