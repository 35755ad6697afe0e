/*
 * Groups the custom payload records for dragging and controlling sub-levels. Each record has a
 * Type built by typeOf and a StreamCodec that fixes the wire order of its fields. Grab, Hold and
 * Paste send positions and rotations through the shared VEC and QUAT codecs, which write raw
 * doubles without checking them; the two finite helpers test such values for NaN, infinity or a
 * degenerate rotation. Info has a hand-written codec that trims its strings with clip and MAX_NAME
 * and caps its permission list, so its encoder and decoder must keep the same field order.
 */
package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The network payloads for the drag-drop remote (grab/hold/drop) and the
 * control wand (look/info/copy/paste/ended/clipboard). Namespaced
 * {@code sablecleanup:remote_*}.
 */
public final class RemotePayloads {

    private RemotePayloads() {
    }

    /**
     * Prefixes each name with remote_, so typeOf("grab") yields sablecleanup:remote_grab. The
     * generic T lets each record's TYPE field infer its own payload type.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "remote_" + name));
    }

    /* ------------------------------------------------- Vector3d / Quaterniond */

    public static final StreamCodec<ByteBuf, Vector3d> VEC = StreamCodec.of(
            (buf, v) -> {
                // Each component is written as a full 8-byte double in x, y, z order, so one
                // vector takes 24 bytes. The decoder reads the values back in that same order.
                buf.writeDouble(v.x);
                buf.writeDouble(v.y);
                buf.writeDouble(v.z);
            },
            buf -> new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    public static final StreamCodec<ByteBuf, Quaterniond> QUAT = StreamCodec.of(
            (buf, q) -> {
                // The order is x, y, z, w, taking 32 bytes. Quaterniond's constructor takes the
                // same order, so the decoder's four reads map straight back. Neither side
                // normalises the quaternion.
                buf.writeDouble(q.x);
                buf.writeDouble(q.y);
                buf.writeDouble(q.z);
                buf.writeDouble(q.w);
            },
            buf -> new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    /**
     * True only if no component is NaN or infinite. A zero vector passes.
     */
    public static boolean finite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /**
     * Besides finite components, this requires a squared length above 1e-6, which is a length
     * above 0.001, so an all-zero or near-zero quaternion fails because it cannot be normalised to
     * a rotation. For example, (0, 0, 0, 0.0005) has squared length 2.5e-7 and is rejected.
     */
    public static boolean finite(Quaterniond q) {
        return Double.isFinite(q.x) && Double.isFinite(q.y) && Double.isFinite(q.z) && Double.isFinite(q.w)
                && q.lengthSquared() > 1e-6;
    }

    /* ----------------------------------------------------------- drag remote */

    public record Grab(UUID subLevelId, Vector3d plotAnchor, Vector3d goal, Quaterniond orientation)
            implements CustomPacketPayload {

        public static final Type<Grab> TYPE = typeOf("grab");

        /**
         * Fields go on the wire as UUID, anchor vector, goal vector, then quaternion. Decoding
         * passes them to the canonical constructor in record order, so reordering either side
         * changes the format.
         */
        public static final StreamCodec<ByteBuf, Grab> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Grab::subLevelId,
                VEC, Grab::plotAnchor,
                VEC, Grab::goal,
                QUAT, Grab::orientation,
                Grab::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Unlike Grab, this carries no sub-level id or anchor, only the goal and orientation.
     */
    public record Hold(Vector3d goal, Quaterniond orientation) implements CustomPacketPayload {

        public static final Type<Hold> TYPE = typeOf("hold");

        public static final StreamCodec<ByteBuf, Hold> STREAM_CODEC = StreamCodec.composite(
                VEC, Hold::goal,
                QUAT, Hold::orientation,
                Hold::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Drop(boolean freeze) implements CustomPacketPayload {

        public static final Type<Drop> TYPE = typeOf("drop");

        /**
         * Encoded as a single boolean byte.
         */
        public static final StreamCodec<ByteBuf, Drop> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Drop::freeze,
                Drop::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /* --------------------------------------------------------- control wand */

    public record Look(UUID subLevelId) implements CustomPacketPayload {

        public static final Type<Look> TYPE = typeOf("look");

        public static final StreamCodec<ByteBuf, Look> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Look::subLevelId,
                Look::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Copy(UUID subLevelId) implements CustomPacketPayload {

        public static final Type<Copy> TYPE = typeOf("copy");

        public static final StreamCodec<ByteBuf, Copy> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Copy::subLevelId,
                Copy::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Paste(Vector3d center, int turns) implements CustomPacketPayload {

        public static final Type<Paste> TYPE = typeOf("paste");

        /**
         * turns is a VAR_INT, so a small count takes one byte. A negative value takes five bytes,
         * because varints encode the raw two's-complement bits.
         */
        public static final StreamCodec<ByteBuf, Paste> STREAM_CODEC = StreamCodec.composite(
                VEC, Paste::center,
                ByteBufCodecs.VAR_INT, Paste::turns,
                Paste::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Maximum length of the name and owner strings sent in {@link Info}. */
    public static final int MAX_NAME = 64;

    /** Everything the control wand's panel needs, in one snapshot. */
    public record Info(UUID subLevelId, String name, String owner, boolean frozen, boolean booted,
                       boolean guarded, java.util.List<String> perms) implements CustomPacketPayload {

        public static final Type<Info> TYPE = typeOf("info");

        // At most 64 permission entries are written, each limited to 32 characters.
        public static final StreamCodec<RegistryFriendlyByteBuf, Info> STREAM_CODEC = StreamCodec.of(
                (buf, l) -> {
                    // The encoder writes fields in the exact order the decoder below reads them:
                    // UUID, name, owner, three booleans, then the count and its entries.
                    buf.writeUUID(l.subLevelId);
                    // clip turns null into an empty string and cuts the name to MAX_NAME
                    // characters before writeUtf, which throws for a string over its limit. A
                    // 70-character name is sent as its first 64 characters.
                    buf.writeUtf(clip(l.name), MAX_NAME);
                    buf.writeUtf(clip(l.owner), MAX_NAME);
                    buf.writeBoolean(l.frozen);
                    buf.writeBoolean(l.booted);
                    buf.writeBoolean(l.guarded);
                    // The count is capped at 64 and the loop uses the same cap, so the written
                    // count always matches the entries that follow. A list of 100 sends 64.
                    buf.writeVarInt(Math.min(l.perms.size(), 64));
                    for (int i = 0; i < Math.min(l.perms.size(), 64); i++) {
                        buf.writeUtf(l.perms.get(i), 32);
                    }
                },
                buf -> {
                    var id = buf.readUUID();
                    // readUtf with MAX_NAME rejects longer strings, matching the limit the encoder
                    // enforces.
                    var name = buf.readUtf(MAX_NAME);
                    var owner = buf.readUtf(MAX_NAME);
                    var frozen = buf.readBoolean();
                    var booted = buf.readBoolean();
                    var guarded = buf.readBoolean();
                    // A received count is clamped to 64 before the ArrayList is sized, so a large
                    // count cannot make the decoder allocate or read more than 64 entries.
                    int n = Math.min(buf.readVarInt(), 64);
                    var perms = new java.util.ArrayList<String>(n);
                    for (int i = 0; i < n; i++) {
                        perms.add(buf.readUtf(32));
                    }
                    return new Info(id, name, owner, frozen, booted, guarded, perms);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Ended(UUID subLevelId, String message) implements CustomPacketPayload {

        public static final Type<Ended> TYPE = typeOf("ended");

        /**
         * The message is limited to 256 characters. stringUtf8(256) makes encoding fail for a
         * longer message rather than trimming it as clip does for Info.
         */
        public static final StreamCodec<ByteBuf, Ended> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Ended::subLevelId,
                ByteBufCodecs.stringUtf8(256), Ended::message,
                Ended::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Clipboard(String name, int x, int y, int z) implements CustomPacketPayload {

        public static final Type<Clipboard> TYPE = typeOf("clipboard");

        /**
         * name must fit in 64 characters or encoding fails. x, y and z are VAR_INTs, so each
         * negative coordinate takes five bytes.
         */
        public static final StreamCodec<ByteBuf, Clipboard> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Clipboard::name,
                ByteBufCodecs.VAR_INT, Clipboard::x,
                ByteBufCodecs.VAR_INT, Clipboard::y,
                ByteBufCodecs.VAR_INT, Clipboard::z,
                Clipboard::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Null maps to "", and strings of MAX_NAME characters or fewer come back unchanged.
     */
    public static String clip(String s) {
        return s == null ? "" : s.length() > MAX_NAME ? s.substring(0, MAX_NAME) : s;
    }
}
