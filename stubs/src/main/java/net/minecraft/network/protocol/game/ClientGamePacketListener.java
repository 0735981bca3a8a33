// Stand-in for ClientGamePacketListener (Minecraft): the client side that receives game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
