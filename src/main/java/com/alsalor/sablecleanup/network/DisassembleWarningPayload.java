/*
 * One packet telling the client, for one sub-level, how many blocks a disassemble covers and its
 * time estimate in milliseconds; the fields go on the wire in record order.
 */
package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server tells the client how many blocks, and roughly how long, a disassemble will take. */
public record DisassembleWarningPayload(UUID subLevelId, int blocks, int estimateMs)
        implements CustomPacketPayload {
    public static final Type<DisassembleWarningPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "disassemble_warning"));

    /**
     * blocks uses a VarInt, while estimateMs uses a fixed four-byte int. For example, 300 blocks
     * takes two VarInt bytes, because 300 is above 127, so the packet is 16 bytes of UUID plus 2
     * plus 4, which is 22 bytes.
     */
    public static final StreamCodec<ByteBuf, DisassembleWarningPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, DisassembleWarningPayload::subLevelId,
            ByteBufCodecs.VAR_INT, DisassembleWarningPayload::blocks,
            ByteBufCodecs.INT, DisassembleWarningPayload::estimateMs,
            DisassembleWarningPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
