package com.alsalor.sablecleanup.diagram;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: a diagram exceeded what can be delivered, so the client
 *  is told instead of waiting on a reply that is never sent.
 *  {@code overServerLimit} is set when the server's own cap was exceeded. */
public record DiagramTooLargePayload(UUID subLevelId, long blockCount, boolean overServerLimit)
implements CustomPacketPayload {
/**
 * Channel id that both sides must register identically.
 */
public static final CustomPacketPayload.Type<DiagramTooLargePayload> TYPE =
		new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("sablecleanup", "diagram_too_large"));
/**
 * Block count is a variable-length long, so small counts take few bytes.
 */
public static final StreamCodec<RegistryFriendlyByteBuf, DiagramTooLargePayload> STREAM_CODEC = StreamCodec.composite(
		UUIDUtil.STREAM_CODEC, DiagramTooLargePayload::subLevelId,
		ByteBufCodecs.VAR_LONG, DiagramTooLargePayload::blockCount,
		ByteBufCodecs.BOOL, DiagramTooLargePayload::overServerLimit,
		DiagramTooLargePayload::new);

@Override
public Type<? extends CustomPacketPayload> type() {
	return TYPE;
}
}
