package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.network.LevelIds;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.permissions.SablePerm;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server side of the live view: turns each client's watch subscription into a rate-limited push of
 * that assembly's motion + part poses, gated by permission at subscribe time and on every tick.
 * Nothing is done while nobody watches.
 */
public final class TelemetryService {

    public static final TelemetryService INSTANCE = new TelemetryService();

    private static final class Stream {
        final ResourceKey<Level> level;
        final UUID subLevelId;
        final int intervalTicks;
        /**
         * -1000 makes a new stream send on its first tick.
         */
        long lastSent = -1000;
        List<SubLevel> parts;       // refreshed on a slow cadence and on mismatch
        long partsAt = -1000;

        Stream(ResourceKey<Level> level, UUID subLevelId, int intervalTicks) {
            this.level = level;
            this.subLevelId = subLevelId;
            this.intervalTicks = intervalTicks;
        }
    }

    private final Map<UUID, Stream> streams = new HashMap<>();
    /** Last send tick per player, surviving resubscribes (interval changes must not burst). */
    private final Map<UUID, Long> lastSent = new HashMap<>();
    private static final int PARTS_REFRESH_TICKS = 20;

    private TelemetryService() {}

    // ---------- subscriptions ----------

    public void subscribe(ServerPlayer player, TelemetryPayloads.Subscribe request) {
        // No sub-level id means stop: level stays null and the stream is removed below.
        ServerLevel level = request.subLevelId().isPresent()
                ? LevelIds.find(player.server, request.levelId()) : null;
        if (level == null || !allowed(player)) {
            Stream gone = streams.remove(player.getUUID());
            // The last send tick is kept so a later resubscribe still waits its interval.
            if (gone != null) lastSent.put(player.getUUID(), gone.lastSent);
            return;
        }

        Stream previous = streams.get(player.getUUID());
        // a new watcher joining a full list is turned away with a reason - but replacing an
        // existing stream (another assembly) needs no new slot, so it is always allowed
        if (previous == null && streams.size() >= SableLimits.LIVE_MAX_STREAMS.get()) {
            player.sendSystemMessage(Component.literal("Live view is busy: " + streams.size()
                    + " players are already watching (server limit). Try again later."));
            return;
        }

        // The rate is clamped to 1 through the configured maximum; the interval is ticks per send,
        // e.g. 3/s gives round(6.67) = 7 ticks, 30/s gives 1.
        int perSecond = Math.max(1, Math.min(SableLimits.LIVE_MAX_PER_SECOND.get(), request.perSecond()));
        Stream stream = new Stream(level.dimension(), request.subLevelId().get(),
                Math.max(1, Math.round(20.0f / perSecond)));
        // carry the last send time over: a resubscribe without it (an interval change) would
        // fire immediately and violate the rate limit
        stream.lastSent = previous != null ? previous.lastSent
                : lastSent.getOrDefault(player.getUUID(), -1000L);
        // Replaces any earlier stream of this player, so each player watches at most one assembly.
        streams.put(player.getUUID(), stream);
    }

    /** Live pushes require both the open and the live permission. */
    static boolean allowed(ServerPlayer player) {
        return SablePerm.OPEN.has(player) && SablePerm.LIVE.has(player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropped on logout so the map does not grow with players who left.
        lastSent.remove(event.getEntity().getUUID());
        streams.remove(event.getEntity().getUUID());
    }

    // ---------- the push ----------

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (streams.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // watchers who left or lost permission since subscribing leave the stream silently
        streams.entrySet().removeIf(e -> {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            return p == null || !allowed(p);
        });

        for (Map.Entry<UUID, Stream> entry : streams.entrySet()) {
            Stream stream = entry.getValue();
            // Rate gate: sends only once intervalTicks have passed since the last send.
            if (now - stream.lastSent < stream.intervalTicks) continue;
            // The send time advances before the lookups, so a missing assembly still waits a full
            // interval before the next try.
            stream.lastSent = now;
            lastSent.put(entry.getKey(), now);

            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(stream.level);
            SubLevelContainer container = level != null ? SubLevelContainer.getContainer(level) : null;
            SubLevel root = container != null ? container.getSubLevel(stream.subLevelId) : null;
            // A missing root keeps the stream; it sends again once the assembly is found.
            if (player == null || root == null) {
                // assembly not found: nothing to send this time
                continue;
            }
            try {
                // refresh the part list periodically, or when the root no longer matches
                if (stream.parts == null || now - stream.partsAt >= PARTS_REFRESH_TICKS
                        || stream.parts.get(0) != root) {
                    stream.parts = DiagramExtractor.partsToRender(container, root);
                    stream.partsAt = now;
                }
                long perfStart = Perf.start();
                PayloadHandling.send(player, build(level, root, stream.parts));
                Perf.sample("live view: server update (" + stream.parts.size() + " parts)", perfStart);
            } catch (RuntimeException e) {
                SableCleanupTools.LOGGER.warn("Telemetry for {} failed", stream.subLevelId, e);
            }
        }
    }

    /** Motion + part poses relative to the assembly root, like every diagram frame. */
    static TelemetryPayloads.Telemetry build(ServerLevel level, SubLevel root, List<SubLevel> parts) {
        List<TelemetryPayloads.PartPose> poses = new ArrayList<>();
        for (DiagramExtractor.Placement placement : DiagramExtractor.placements(level, parts, root, false)) {
            poses.add(poseOf(placement.key(), placement.toRoot()));
        }
        return new TelemetryPayloads.Telemetry(root.getUniqueId(), motion(level, root), poses,
                DiagramExtractor.ropesInRootFrame(root, parts));
    }

    /** One relative frame as a push pose: translation + quaternion, no matrix needed at the client. */
    static TelemetryPayloads.PartPose poseOf(String key, Matrix4d toRoot) {
        Vector3d t = toRoot.getTranslation(new Vector3d());
        // Normalized so scale in the matrix does not leak into the quaternion.
        Quaterniond q = toRoot.getNormalizedRotation(new Quaterniond());
        return new TelemetryPayloads.PartPose(key, (float) t.x, (float) t.y, (float) t.z,
                (float) q.x, (float) q.y, (float) q.z, (float) q.w);
    }

    private static TelemetryPayloads.Motion motion(ServerLevel level, SubLevel root) {
        Pose3dc pose = root.logicalPose();
        Vector3dc p = pose.position();
        Vector3d v = new Vector3d();
        Vector3d w = new Vector3d();
        float mass = 0.0f;
        // Center of mass stays NaN for a non-server sub-level, so the client can tell it is
        // unknown.
        Vector3d com = new Vector3d(Double.NaN);
        // center of mass and rotation point are sent relative to the body's plot origin
        BlockPos origin = DiagramExtractor.origin(root);
        Vector3dc rotationPoint = pose.rotationPoint();
        if (root instanceof ServerSubLevel ssl) {
            RigidBodyHandle handle = RigidBodyHandle.of(ssl);
            // Without a rigid-body handle both velocities are sent as zero.
            if (handle != null) {
                handle.getLinearVelocity(v);
                handle.getAngularVelocity(w);
            }
            mass = (float) ssl.getMassTracker().getMass();
            ssl.getMassTracker().getCenterOfMass()
                    .sub(origin.getX(), origin.getY(), origin.getZ(), com);
        }
        // the ground under the body, only where the server has that chunk loaded
        int bx = (int) Math.floor(p.x()), bz = (int) Math.floor(p.z());
        // hasChunk is checked first so the height lookup never loads a chunk.
        float groundY = level.hasChunk(bx >> 4, bz >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) : Float.NaN;
        Quaterniond q = new Quaterniond(pose.orientation());
        return new TelemetryPayloads.Motion(p.x(), p.y(), p.z(),
                (float) v.x, (float) v.y, (float) v.z,
                (float) w.x, (float) w.y, (float) w.z,
                (float) q.x, (float) q.y, (float) q.z, (float) q.w,
                mass, (float) com.x, (float) com.y, (float) com.z, groundY,
                (float) (rotationPoint.x() - origin.getX()),
                (float) (rotationPoint.y() - origin.getY()),
                (float) (rotationPoint.z() - origin.getZ()), level.getGameTime());
    }
}
