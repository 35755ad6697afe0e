// Stand-in for the physics add-on's server container (not served by any registry).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Allocates sub-levels with fresh plots, clears a plot when its sub-level goes, unloads sub-levels to storage and
 * restores them, and owns the (simulation-free) physics system.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem = new SubLevelPhysicsSystem();
    private SubLevelHoldingChunkMap holdingChunkMap;

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) level;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    /** Storage sits in {@code <world>/sublevels}, or {@code <world>/dimensions/<ns>/<path>/sublevels}. */
    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        if (holdingChunkMap == null) {
            ServerLevel server = getLevel();
            Path root = server.getServer().getWorldPath(LevelResource.ROOT);
            Path dimension = server.dimension() == Level.OVERWORLD ? root
                    : root.resolve("dimensions").resolve(server.dimension().location().toString().replace(':', '/'));
            holdingChunkMap = new SubLevelHoldingChunkMap(this, new SubLevelStorage(dimension.resolve("sublevels")));
        }
        return holdingChunkMap;
    }

    public ServerSubLevel allocateNewSubLevel(Pose3d pose) {
        return allocateNewSubLevel(UUID.randomUUID(), pose, subLevel -> { });
    }

    /** Makes a sub-level on a fresh plot, lets {@code prepare} fill it, then adds it (observers see it ready). */
    public ServerSubLevel allocateNewSubLevel(UUID id, Pose3d pose, Consumer<ServerSubLevel> prepare) {
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), id, new LevelPlot(level, freePlotIndex()), pose);
        prepare.accept(subLevel);
        addSubLevel(subLevel);
        return subLevel;
    }

    /** Removes the sub-level (observers still see its blocks) and turns its plot back to air. */
    @Override
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (getSubLevel(subLevel.getUniqueId()) != subLevel) {
            return;
        }
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        physicsSystem.getPipeline().removeConstraints((ServerSubLevel) subLevel);
        super.removeSubLevel(subLevel, reason);
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    getLevel().setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        subLevel.getPlot().markChanged();
    }

    /** Unloads a sub-level and everything connected to it: records them in the holding map (filed under the chunk
     *  each one sits in) and takes them out of memory. {@link SubLevelHoldingChunkMap#saveAll} writes them out. */
    public void unload(ServerSubLevel subLevel) {
        List<SubLevel> group = new ArrayList<>(SubLevelHelper.getConnectedChain(subLevel));
        List<UUID> ids = new ArrayList<>();
        if (group.size() > 1) {
            group.forEach(member -> ids.add(member.getUniqueId()));
        }
        for (SubLevel member : group) {
            SubLevelData data = SubLevelData.capture((ServerSubLevel) member, ids);
            getHoldingChunkMap().hold(new HoldingSubLevel(SubLevelData.holdingChunk(member.logicalPose()), data));
            removeSubLevel(member, SubLevelRemovalReason.UNLOADED);
        }
    }

    /** Makes a live sub-level again from a stored record, with its id, name, pose and blocks. */
    public ServerSubLevel restore(SubLevelData data) {
        return allocateNewSubLevel(data.uuid(), new Pose3d(data.pose()), subLevel -> {
            subLevel.setName(data.name());
            data.placeBlocks(subLevel);
        });
    }
}
