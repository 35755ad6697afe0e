package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.network.PayloadHandling;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** A diagram's data. It is encoded, split into {@link Chunk} frames and sent,
 *  then concatenated and decoded client-side. */
public record DiagramDataPayload(
		UUID subLevelId,
		List<Part> parts,
		List<List<Float>> ropes,
		double mass
) {

	/** Codec caps: at most {@code MAX_PARTS} parts, each with at most
	 *  {@code MAX_PART_NBT_BYTES} of template NBT. {@code MAX_TOTAL_BYTES} is the
	 *  ceiling on a whole encoded diagram. */
	public static final int MAX_PARTS = 256;

	/**
	 * Equal to the total cap, so a single part may use the whole budget by itself.
	 */
	public static final int MAX_PART_NBT_BYTES = 32 * 1024 * 1024;
	public static final int MAX_TOTAL_BYTES = 32 * 1024 * 1024;

	/** Size of one chunk frame. */
	public static final int CHUNK_BYTES = 1024 * 1024;

	/** Ceiling on the chunk count. */
	public static final int MAX_CHUNKS = MAX_TOTAL_BYTES / CHUNK_BYTES;

	public record Part(
			/** Per-part key. */
			String key,
			byte[] compressedTemplateNbt,
			List<Float> transform,  // 16 floats
			/** {@link #key} of the part this one is jointed to. */
			String jointParent,
			/** Joint geometry, up to 7 floats. */
			List<Float> joint
	) {
		public static final StreamCodec<ByteBuf, Part> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.STRING_UTF8, Part::key,
				ByteBufCodecs.byteArray(MAX_PART_NBT_BYTES), Part::compressedTemplateNbt,
				ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(16)), Part::transform,
				ByteBufCodecs.STRING_UTF8, Part::jointParent,
				ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(7)), Part::joint,
				Part::new);
	}

	/** Ceiling on the number of ropes. */
	public static final int MAX_ROPES = 256;

	/** Ceiling on the floats of one rope. */
	public static final int MAX_ROPE_FLOATS = 3 * 4096;

	public static final StreamCodec<ByteBuf, DiagramDataPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, DiagramDataPayload::subLevelId,
			Part.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PARTS)), DiagramDataPayload::parts,
			ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(MAX_ROPE_FLOATS))
					.apply(ByteBufCodecs.list(MAX_ROPES)), DiagramDataPayload::ropes,
			ByteBufCodecs.DOUBLE, DiagramDataPayload::mass,
			DiagramDataPayload::new);

	/** One slice of a {@link DiagramDataPayload}'s serialised bytes.
	 *  {@code transfer} ties the slices of one transfer together; {@code index}
	 *  and {@code count} place this slice within it. */
	public record Chunk(int transfer, int index, int count, byte[] data) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Chunk> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "diagram_chunk"));
		public static final StreamCodec<ByteBuf, Chunk> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Chunk::transfer,
				ByteBufCodecs.VAR_INT, Chunk::index,
				ByteBufCodecs.VAR_INT, Chunk::count,
				ByteBufCodecs.byteArray(CHUNK_BYTES), Chunk::data,
				Chunk::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	private static final AtomicInteger TRANSFERS = new AtomicInteger();

	/** Encodes a payload and sends it as {@link Chunk} frames. Over the chunk
	 *  budget it sends {@link DiagramTooLargePayload} instead. */
	public static void send(ServerPlayer player, DiagramDataPayload payload, long blockCount) {
		ByteBuf buf = Unpooled.buffer();
		final byte[] bytes;
		try {
			STREAM_CODEC.encode(buf, payload);
			bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
		} finally {
			// Released even if encoding throws, since the pooled-style buffer is not
			// garbage-collected as a plain array.
			buf.release();
		}
		// Ceiling division: 2.5 MiB gives three chunks, the last one half full; an empty encoding
		// gives zero chunks.
		int count = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
		// With 32 MiB over 1 MiB chunks this allows at most 32 chunks.
		if (count > MAX_CHUNKS) {
			PayloadHandling.send(player, new DiagramTooLargePayload(payload.subLevelId(), blockCount, true));
			return;
		}
		// Fresh id per transfer so a client can tell slices of overlapping sends apart; shared
		// across all players.
		int transfer = TRANSFERS.incrementAndGet();
		for (int i = 0; i < count; i++) {
			int from = i * CHUNK_BYTES;
			PayloadHandling.send(player, new Chunk(transfer, i, count,
					Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + CHUNK_BYTES))));
		}
	}
}
