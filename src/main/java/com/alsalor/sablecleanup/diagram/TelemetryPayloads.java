package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.network.LevelIds;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The network payloads of the live view: a subscribe request from the client and the
 * telemetry the server pushes while the client is subscribed.
 */
public final class TelemetryPayloads {

    private TelemetryPayloads() {}

    // ---------- client -> server ----------

    /** The watch request: which assembly, and how fast. An empty sub-level id means "stop". */
    public record Subscribe(ResourceLocation levelId, Optional<UUID> subLevelId, int perSecond)
            implements CustomPacketPayload {
        /**
         * Wire order below is levelId, optional sub-level id, then perSecond; both sides must keep
         * the same order.
         */
        public static final Type<Subscribe> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sablecleanup", "telemetry_subscribe"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Subscribe> STREAM_CODEC = StreamCodec.composite(
                LevelIds.STREAM_CODEC, Subscribe::levelId,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), Subscribe::subLevelId,
                ByteBufCodecs.VAR_INT, Subscribe::perSecond,
                Subscribe::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---------- server -> client ----------

    /**
     * The rigid body's motion: world position, linear and angular velocity, orientation, mass,
     * center of mass and rotation point relative to the body's plot origin, the ground height
     * below the body ({@code NaN} where that chunk is not loaded), and the game time.
     */
    public record Motion(
            double x, double y, double z,
            float vx, float vy, float vz,
            float wx, float wy, float wz,
            float qx, float qy, float qz, float qw,
            float mass, float comX, float comY, float comZ, float groundY,
            float pivotX, float pivotY, float pivotZ,
            long gameTime) {

        /**
         * Fixed layout: 3 doubles, 18 floats, 1 long, 104 bytes. The float order in the writer
         * must match the reader's constructor order exactly.
         */
        public static final StreamCodec<ByteBuf, Motion> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeDouble(m.x).writeDouble(m.y).writeDouble(m.z);
                    // Writing groundY as a float keeps NaN on the wire, so the client can still
                    // tell an unloaded chunk.
                    for (float f : new float[]{
                            m.vx, m.vy, m.vz, m.wx, m.wy, m.wz, m.qx, m.qy, m.qz, m.qw,
                            m.mass, m.comX, m.comY, m.comZ, m.groundY,
                            m.pivotX, m.pivotY, m.pivotZ}) buf.writeFloat(f);
                    buf.writeLong(m.gameTime);
                },
                buf -> new Motion(
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readLong()));
    }

    /** One part's pose relative to the assembly root: translation + rotation quaternion. */
    public record PartPose(String key, float tx, float ty, float tz, float qx, float qy, float qz, float qw) {

        public static final StreamCodec<ByteBuf, PartPose> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.key);
                    // Seven floats after the key, same order as the reader: translation then
                    // quaternion x, y, z, w.
                    for (float f : new float[]{p.tx, p.ty, p.tz, p.qx, p.qy, p.qz, p.qw}) buf.writeFloat(f);
                },
                buf -> new PartPose(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    /**
     * The pushed data: motion + poses, plus each rope's physics-node points as flat xyz floats,
     * already in the root body's frame.
     */
    public record Telemetry(UUID subLevelId, Motion motion, List<PartPose> parts,
                            List<List<Float>> ropes) implements CustomPacketPayload {
        public static final Type<Telemetry> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sablecleanup", "telemetry"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Telemetry> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Telemetry::subLevelId,
                Motion.STREAM_CODEC, Telemetry::motion,
                PartPose.STREAM_CODEC.apply(ByteBufCodecs.list(DiagramDataPayload.MAX_PARTS)), Telemetry::parts,
                ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(DiagramDataPayload.MAX_ROPE_FLOATS)).apply(ByteBufCodecs.list(DiagramDataPayload.MAX_ROPES)), Telemetry::ropes,
                Telemetry::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
