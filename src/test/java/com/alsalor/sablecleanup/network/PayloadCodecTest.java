package com.alsalor.sablecleanup.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    @Test
    void rescueStartCrossesWithItsLevelIdAndRefusesALongMode() {
        RescuePayloads.Start start = new RescuePayloads.Start(UUID.randomUUID(),
                ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"), "restore");
        ByteBuf buf = Unpooled.buffer();
        RescuePayloads.Start.STREAM_CODEC.encode(buf, start);
        assertEquals(start, RescuePayloads.Start.STREAM_CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());

        RescuePayloads.Start tooLong = new RescuePayloads.Start(start.subLevelId(), start.levelId(),
                "x".repeat(17));
        assertThrows(RuntimeException.class,
                () -> RescuePayloads.Start.STREAM_CODEC.encode(Unpooled.buffer(), tooLong));
    }
}
