// Stand-in for ServerPlayNetworking, sending custom payloads to a player (Fabric API).
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * Encodes the payload with its registered codec and keeps it in the player's connection; when the
     * client is connected as that player, the bytes are delivered to it.
     */
    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered with PayloadTypeRegistry.clientboundPlay()");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        // Fabric API sends a packet over the network; this stub records it and delivers bytes
        // in-process.
        player.connection.sentPayloads.add(payload);
        Minecraft client = Minecraft.getInstance();
        if (client.isConnectedAs(player)) {
            ClientPlayNetworking.receive(client, id, bytes);
        }
    }
}
