// Stand-in for ServerCommonPacketListenerImpl (Minecraft): the server end of a connection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    /** Every packet sent through this connection, in order. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    protected ServerCommonPacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    public void send(Packet<?> packet) {
        // Only records it; the real one sends it.
        sentPackets.add(packet);
    }
}
