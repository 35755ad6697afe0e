/*
 * Defines the two packets of the action-log exchange: an empty request and a reply carrying a list
 * of log entries. Each entry goes on the wire as a variable-length time followed by six UTF-8
 * strings in a fixed order. The reply wraps that entry codec in a list codec capped at 1000
 * elements. Both packets are told apart by their TYPE ids under the sablecleanup namespace.
 */
package com.alsalor.sablecleanup.network;

import com.alsalor.sablecleanup.actions.ActionLog;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ActionLogPayloads {
    private ActionLogPayloads() {}

    /** Client asking for the log. */
    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "action_log_request"));

        /**
         * The record has no fields, so this codec writes no bytes, and every decode yields the
         * same single empty instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC =
            StreamCodec.unit(new Request());

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server's answer: up to 1000 log entries. */
    public record Data(List<ActionLog.Entry> entries) implements CustomPacketPayload {
        public static final Type<Data> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "action_log_data"));

        private static final StreamCodec<ByteBuf, ActionLog.Entry> ENTRY = StreamCodec.of(
            (buf, e) -> {
                ByteBufCodecs.VAR_LONG.encode(buf, e.time());
                // This array fixes the wire order of the strings (actor, action, target, owner,
                // where, result), and the decoder below must read them in exactly this order;
                // swapping one side shifts every later string into the wrong field.
                for (String s : new String[]{e.actor(), e.action(), e.target(), e.owner(), e.where(), e.result()}) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, s);
                }
            },
            buf -> new ActionLog.Entry(
                ByteBufCodecs.VAR_LONG.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf)
            )
        );

        /**
         * The list codec refuses a list longer than 1000 entries instead of cutting it, so the
         * sender has to trim the log to that length first.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> STREAM_CODEC =
            StreamCodec.composite(ENTRY.apply(ByteBufCodecs.list(1000)), Data::entries, Data::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
