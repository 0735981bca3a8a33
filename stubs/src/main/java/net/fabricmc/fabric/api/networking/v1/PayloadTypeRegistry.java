// Stand-in for PayloadTypeRegistry, the codec registry of custom payloads (Fabric API).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {
    /** Registers the codec of a payload type; a second registration of the same id is refused. */
    <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    /** The codec registered for the id, or null. */
    StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id);

    /** Payloads the server sends to clients while playing. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return Simple.CLIENTBOUND_PLAY;
    }

    /** A registry kept in a map from payload id to codec. */
    final class Simple<B extends FriendlyByteBuf> implements PayloadTypeRegistry<B> {
        private static final Simple<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new Simple<>("clientbound play");

        private final String name;
        private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

        private Simple(String name) {
            this.name = name;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
                CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
            if (codecs.putIfAbsent(type.id(), codec) != null) {
                throw new IllegalArgumentException("Payload " + type.id() + " is already registered for " + name);
            }
            return new CustomPacketPayload.TypeAndCodec<>(type, (StreamCodec<B, T>) codec);
        }

        @Override
        public StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id) {
            return codecs.get(id);
        }
    }
}
