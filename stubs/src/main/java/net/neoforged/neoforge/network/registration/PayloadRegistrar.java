// Stand-in for the loader's PayloadRegistrar (not served by any registry): records every payload type with its codec, handler and direction for the host's network.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records each payload type with its codec, handler, direction, version and optional flag in one
 * static map shared by every registrar, where the host looks them up to encode, decode and
 * dispatch. NeoForge rejects payload registration once its network setup has run, but this stub
 * accepts a registration at any time.
 */
public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTERED = new LinkedHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** A registrar whose channels the other side need not have. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Flow.TO_SERVER, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Flow.TO_CLIENT, version, optional));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        synchronized (REGISTERED) {
            if (REGISTERED.putIfAbsent(registration.type(), registration) != null) {
                throw new IllegalStateException("Payload type registered twice: " + registration.type());
            }
        }
        return this;
    }

    /** Every registration so far, in registration order. */
    public static List<Registration<?>> registrations() {
        synchronized (REGISTERED) {
            return Collections.unmodifiableList(new ArrayList<>(REGISTERED.values()));
        }
    }

    /** The registration of a payload type, or null. */
    public static Registration<?> find(CustomPacketPayload.Type<?> type) {
        synchronized (REGISTERED) {
            return REGISTERED.get(type);
        }
    }

    public enum Flow {
        TO_SERVER,
        TO_CLIENT
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Flow flow, String version, boolean optional) {

        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }

        public T decode(RegistryFriendlyByteBuf buf) {
            return codec.decode(buf);
        }

        /** Hands a decoded payload of this type to the mod's handler. */
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }
}
