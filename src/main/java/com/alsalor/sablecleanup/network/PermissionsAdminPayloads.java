/*
 * Wire format for the permissions editor: an empty Request, a Data reply listing player rows,
 * known role names and an external-handler flag, and an Edit that applies one operation to one
 * player. PlayerRow is not a packet; it is encoded only inside Data's list, through a hand-written
 * codec that shares the STRINGS list codec. Op reaches the wire as its ordinal, so the order of
 * its constants is part of the format.
 */
package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Wire format for the permissions admin editor.
 */
public final class PermissionsAdminPayloads {
    private PermissionsAdminPayloads() {}

    /** Client: open the editor. */
    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "perm_admin_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.unit(new Request());

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One player: role, op status, held nodes, and the nodes directly granted
     * or denied to them.
     */
    public record PlayerRow(
            UUID id, String name, String role, boolean op,
            List<String> held, List<String> grantedOverrides, List<String> deniedOverrides
    ) {
        /**
         * Hand-written codec for seven fields: id, name, role, op flag, then three string lists.
         * The decoder must read them in the same order the encoder writes them, or the lists land
         * in the wrong fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayerRow> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            UUIDUtil.STREAM_CODEC.encode(buf, p.id);
                            ByteBufCodecs.STRING_UTF8.encode(buf, p.name);
                            ByteBufCodecs.STRING_UTF8.encode(buf, p.role);
                            ByteBufCodecs.BOOL.encode(buf, p.op);
                            // All three node lists share STRINGS, so each one is refused above 64
                            // entries.
                            STRINGS.encode(buf, p.held);
                            STRINGS.encode(buf, p.grantedOverrides);
                            STRINGS.encode(buf, p.deniedOverrides);
                        },
                        buf -> new PlayerRow(
                                UUIDUtil.STREAM_CODEC.decode(buf),
                                ByteBufCodecs.STRING_UTF8.decode(buf),
                                ByteBufCodecs.STRING_UTF8.decode(buf),
                                ByteBufCodecs.BOOL.decode(buf),
                                STRINGS.decode(buf),
                                STRINGS.decode(buf),
                                STRINGS.decode(buf)
                        )
                );
    }

    /**
     * STRINGS is declared after PlayerRow, but it is only read when a PlayerRow lambda runs, and
     * by then this outer class has finished its static setup.
     */
    private static final StreamCodec<ByteBuf, List<String>> STRINGS =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64));

    /** Server's answer: every player row, the known roles, and whether an external handler is in use. */
    public record Data(
            List<PlayerRow> players, List<String> roles, boolean externalHandler
    ) implements CustomPacketPayload {
        public static final Type<Data> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "perm_admin_data"));

        /**
         * Players are capped at 1024 rows and roles at 128 names. Past either cap the list codec
         * refuses the packet instead of truncating it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> STREAM_CODEC = StreamCodec.composite(
                PlayerRow.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), Data::players,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(128)), Data::roles,
                ByteBufCodecs.BOOL, Data::externalHandler,
                Data::new
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Edit sends the ordinal, so reordering or inserting constants changes the meaning of values
     * already in use.
     */
    public enum Op { SET_ROLE, GRANT, DENY, RESET }

    /** One edit to one player. */
    public record Edit(UUID player, Op op, String value) implements CustomPacketPayload {
        public static final Type<Edit> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "perm_admin_edit"));

        /**
         * Field order is player, op, value. With four constants, a received 5 decodes to
         * floorMod(5, 4) = 1, which is GRANT, and -1 decodes to 3, which is RESET.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Edit::player,
                // Map rather than an enum codec: an out-of-range ordinal wraps
                // into the enum instead of throwing while the packet is decoded.
                ByteBufCodecs.VAR_INT.map(i -> Op.values()[Math.floorMod(i, Op.values().length)], Op::ordinal), Edit::op,
                ByteBufCodecs.STRING_UTF8, Edit::value,
                Edit::new
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
