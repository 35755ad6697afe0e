/*
 * Defines the backup browser's packets: list request and reply, preview request and reply, and
 * restore and delete requests. Each record pairs a TYPE id built by typeOf with a StreamCodec over
 * a plain ByteBuf, so none of them needs registry access. The list reply's entries carry the file
 * names that the preview, restore and delete requests take as their only key. Preview contents
 * travel still compressed, up to a fixed byte cap.
 */
package com.alsalor.sablecleanup.network;

import com.alsalor.sablecleanup.actions.SubLevelBackups;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class BackupPayloads {
    private BackupPayloads() {}

    /**
     * T is inferred from the field being assigned, so each record gets a correctly typed id from
     * its path alone; for example typeOf("backup_delete") yields the id
     * sablecleanup:backup_delete.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", name));
    }

    /** Client asking for the list of backups. */
    public record ListRequest() implements CustomPacketPayload {
        public static final Type<ListRequest> TYPE = typeOf("backup_list_request");
        public static final StreamCodec<ByteBuf, ListRequest> STREAM_CODEC =
            StreamCodec.unit(new ListRequest());

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server's answer: one entry per backup file. */
    public record ListData(List<SubLevelBackups.Entry> entries) implements CustomPacketPayload {
        /**
         * The list codec refuses more than 4096 entries rather than truncating, so the side
         * building the reply must send at most this many.
         */
        public static final int MAX_ENTRIES = 4096;

        public static final Type<ListData> TYPE = typeOf("backup_list_data");

        /**
         * Writes fileName, sizeBytes and modifiedMs in that order and passes them back to the
         * Entry constructor in the same order; the pairs must stay in the constructor's parameter
         * order.
         */
        private static final StreamCodec<ByteBuf, SubLevelBackups.Entry> ENTRY = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SubLevelBackups.Entry::fileName,
            ByteBufCodecs.VAR_LONG, SubLevelBackups.Entry::sizeBytes,
            ByteBufCodecs.VAR_LONG, SubLevelBackups.Entry::modifiedMs,
            SubLevelBackups.Entry::new
        );

        public static final StreamCodec<ByteBuf, ListData> STREAM_CODEC =
            StreamCodec.composite(ENTRY.apply(ByteBufCodecs.list(MAX_ENTRIES)), ListData::entries, ListData::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client asking for one backup's contents, by file name. */
    public record PreviewRequest(String fileName) implements CustomPacketPayload {
        public static final Type<PreviewRequest> TYPE = typeOf("backup_preview_request");
        /**
         * The whole packet is one length-prefixed UTF-8 string naming the backup to preview.
         */
        public static final StreamCodec<ByteBuf, PreviewRequest> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PreviewRequest::fileName,
            PreviewRequest::new
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The preview itself, still compressed. */
    public record PreviewData(String fileName, byte[] compressedNbt) implements CustomPacketPayload {
        /** 4 MB compressed. */
        public static final int MAX_BYTES = 4 * 1024 * 1024;

        public static final Type<PreviewData> TYPE = typeOf("backup_preview_data");
        /**
         * The byte array is written with a length prefix, and a length above MAX_BYTES (4 * 1024 *
         * 1024 = 4,194,304) is refused. The cap limits the compressed size, so the NBT it inflates
         * to can be larger.
         */
        public static final StreamCodec<ByteBuf, PreviewData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PreviewData::fileName,
            ByteBufCodecs.byteArray(MAX_BYTES), PreviewData::compressedNbt,
            PreviewData::new
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client asking to put a backup back. */
    public record Restore(String fileName, boolean whereItWas) implements CustomPacketPayload {
        public static final Type<Restore> TYPE = typeOf("backup_restore");
        /**
         * The name is followed by one boolean byte; both fields are needed to rebuild the request.
         */
        public static final StreamCodec<ByteBuf, Restore> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Restore::fileName,
            ByteBufCodecs.BOOL, Restore::whereItWas,
            Restore::new
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client asking to delete one backup. */
    public record Delete(String fileName) implements CustomPacketPayload {
        public static final Type<Delete> TYPE = typeOf("backup_delete");
        public static final StreamCodec<ByteBuf, Delete> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Delete::fileName, Delete::new
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
